package app.device

import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.support.v4.media.session.PlaybackStateCompat
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.artwork.ArtworkPaletteLoader
import app.artwork.BackgroundTransition
import app.recommendation.RecommendationAdapter
import app.viewmodel.StandViewModel
import com.facebook.shimmer.ShimmerFrameLayout
import com.motorola.partner.music.CliMusicActivity
import com.motorola.partner.music.R
import com.motorola.partner.music.ui.widgets.PlaySnippetView
import common.Logger
import common.PluginResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import motorola.core_services.cli.CLIManager

/**
 * Shows music recommendations and the current playback snippet.
 */
class RecommendationFragment : Fragment() {

    /**
     * Public and lateinit: it is assigned in onViewCreated, so it must not be read before the view
     * exists. onResume and the adapter's click callback read it only after that point.
     */
    lateinit var viewModel: StandViewModel

    private lateinit var backgroundTransition: BackgroundTransition
    private lateinit var snippetView: PlaySnippetView
    private lateinit var recyclerView: RecyclerView
    private lateinit var recyclerAdapter: RecommendationAdapter
    private lateinit var recyclerShimmer: ShimmerFrameLayout
    private lateinit var snippetContainer: View

    private lateinit var headerTitleView: TextView

    /**
     * Holds the coroutine for the newest artwork palette so that the next playback result can
     * cancel it. It runs in the fragment's lifecycleScope, not the view's.
     */
    private var paletteJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The layout is chosen once for each view creation. A stood device gets the stand layout
        // and any other state gets the default one. Both layouts must contain every id that
        // onViewCreated looks up, or findViewById will fail there.
        val isDeviceStood = CLIManager.getInstance(
            requireContext().applicationContext
        ).deviceState == CliMusicActivity.DEVICE_STATE_STOOD
        Logger.log(TAG, "isDeviceStood: $isDeviceStood")
        val recommendationLayout = if (isDeviceStood) {
            R.layout.fragment_recommendations_stand
        } else {
            R.layout.fragment_recommendations_default
        }
        return inflater.inflate(
            recommendationLayout,
            container, false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Wraps root_view so that the palette coroutine below can animate its background colour.
        backgroundTransition = BackgroundTransition(view.findViewById(R.id.root_view))

        snippetContainer = view.findViewById(R.id.snippet_container)
        snippetView = view.findViewById(R.id.snippet_view)

        snippetView.setOnClickListener(FinishActivityOnClickListener(this))

        headerTitleView = view.findViewById(R.id.header_title)
        headerTitleView.setOnClickListener(CloseActivityOnClickListener(this))

        val spotifyButton: View = view.findViewById(R.id.spotify_button)
        spotifyButton.setOnClickListener(OpenLinkOnClickListener(this))

        // Tapping a recommendation hands the item to the view model's controller to play.
        // viewModel is read lazily inside the lambda, so assigning it later in this method is
        // enough.
        recyclerAdapter = RecommendationAdapter(requireContext()) {
            viewModel.controller.playMediaItem(it)
        }

        view.findViewById<RecyclerView>(R.id.recycler_view).apply {
            adapter = recyclerAdapter
            layoutManager = NonScrollingGridLayoutManager(context)
            addItemDecoration(SpacingItemDecoration(context))
            recyclerView = this
        }
        recyclerShimmer = view.findViewById(R.id.shimmer)

        // Window insets for the snippet area are handled by WindowInsetsApplier, which holds a
        // reference to this fragment.
        ViewCompat.setOnApplyWindowInsetsListener(
            snippetContainer,
            WindowInsetsApplier(this)
        )

        viewModel = ViewModelProvider(
            requireActivity()
        )[StandViewModel::class.java]
        // repeatOnLifecycle starts the block each time the view reaches STARTED and cancels it
        // when the view stops. Both flows are collected again on every restart.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // The two child launches let playback and recommendations be collected at the same
                // time, so a slow flow does not stall the other.
                launch {
                    viewModel.playbackFlow.collect { result ->
                        Logger.log(TAG, "playback: $result")
                        // Only Loaded results change the snippet. Other results are just logged.
                        if (result is PluginResult.Loaded) {
                            val playbackState = result.value
                            // INVISIBLE rather than GONE keeps the snippet's space in the layout
                            // while paused.
                            snippetView.visibility =
                                if (playbackState.state == PlaybackStateCompat.STATE_PAUSED) View.INVISIBLE else View.VISIBLE
                            snippetView.setPlayback(playbackState)

                            // The URI is read before launching, so the coroutine works with this
                            // result's artwork even if a newer result arrives.
                            val artworkUri = playbackState.mediaItem.source.localUri
                            // Runs in its own coroutine so that palette loading doesn't hold up
                            // collecting the next playback result; a newer result cancels it. The
                            // artwork background colour is worked out on the dispatcher passed to
                            // withContext.
                            paletteJob?.cancel()
                            paletteJob = lifecycleScope.launch {
                                // If the fragment has been detached by the time this runs, the
                                // coroutine returns early and the background stays as it is.
                                val context = context ?: return@launch
                                val artworkPaletteTask =
                                    ArtworkPaletteLoader(context, artworkUri)
                                val bgColor = withContext(Dispatchers.Default) { artworkPaletteTask.load() }
                                backgroundTransition.setColorAnimated(bgColor)
                            }
                        }
                    }
                }
                launch {
                    viewModel.recommendationsFlow.collect { result ->
                        Logger.log(TAG, "recommendations: $result")
                        // Loaded swaps the shimmer for the grid, sets the header from the section
                        // title, and rebinds every item.
                        if (result is PluginResult.Loaded) {
                            val recommendations = result.value
                            recyclerView.visibility = View.VISIBLE
                            recyclerShimmer.visibility = View.GONE
                            recyclerShimmer.stopShimmer()

                            headerTitleView.text = recommendations.title
                            recyclerAdapter.section = recommendations
                            recyclerAdapter.notifyDataSetChanged()
                        } else if (result is PluginResult.LoadingResult) {
                            if (recyclerAdapter.section == null) {
                                // The greeting is used only when no title has been shown yet, so
                                // it never overwrites a loaded title.
                                if (TextUtils.isEmpty(headerTitleView.text)) {
                                    headerTitleView.text =
                                        requireContext().resources.getString(R.string.hello_moto)
                                }
                                recyclerView.visibility = View.GONE
                                recyclerShimmer.visibility = View.VISIBLE
                                recyclerShimmer.startShimmer()
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Connects with the same tag that onPause uses to disconnect, so each resume/pause pair
        // matches.
        viewModel.controller.connect(connectionTag)
    }

    override fun onPause() {
        super.onPause()
        viewModel.controller.disconnect(connectionTag)
    }

    /**
     * A fixed four-column grid. Turning off vertical scrolling stops the grid from scrolling by
     * itself inside its parent.
     */
    private class NonScrollingGridLayoutManager(context: Context)
        : GridLayoutManager(context, 4) {

        override fun canScrollVertically(): Boolean {
            return false
        }

    }

    private class SpacingItemDecoration(context: Context) : RecyclerView.ItemDecoration() {

        /**
         * Read once when the decoration is created and reused for every item.
         */
        private val spacing = context.resources.getDimensionPixelOffset(
            R.dimen.immersive_recommendation_vertical_space
        )

        override fun getItemOffsets(
            outRect: Rect, view: View,
            parent: RecyclerView, state: RecyclerView.State
        ) {
            val position = parent.getChildAdapterPosition(view)

            // For adapter positions 0, 1, 2 and 3, adjustedIndex is 1, 2, 3 and 0. NO_POSITION
            // (-1) gives 0.
            val adjustedIndex = (position + 1) % 4
            outRect.apply {
                left = 0
                right = 0
                bottom = if (adjustedIndex > 4) 0 else spacing
                top = 0
            }

            // Every item view must be a LinearLayout, or this cast throws.
            val layout = (view as LinearLayout)
            // Aligns each item within its cell by column. For example, position 4 gives (4+1)%4 =
            // 1, which means START (first column). Position 7 gives 0, which means END (last
            // column). Positions 5 and 6 are centred.
            layout.gravity = when (adjustedIndex) {
                0 -> Gravity.END
                1 -> Gravity.START
                else -> Gravity.CENTER_HORIZONTAL
            }
        }

    }

    companion object {
        private val TAG = "CliMusicRecommendation"
        private val INITIAL_INDEX = 0
        /**
         * The fully qualified class name gives a stable tag for connect and disconnect.
         */
        private val connectionTag = RecommendationFragment::class.java.name
    }

}
