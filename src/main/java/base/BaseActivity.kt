/*
 * An open base activity on FragmentActivity that adds nothing of its own.
 */
package base

import androidx.fragment.app.FragmentActivity

open class BaseActivity : FragmentActivity()
