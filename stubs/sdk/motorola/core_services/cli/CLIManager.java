// Stand-in for the device's cover-screen (CLI) manager, which only the device has. The device
// state is read from the global setting "cli_device_state" (3: the phone stands), which a start or
// a test sets as the device would.
package motorola.core_services.cli;

import android.content.Context;
import android.provider.Settings;

public class CLIManager {
    private static CLIManager instance;

    private final Context context;

    private CLIManager(Context context) {
        this.context = context;
    }

    public static synchronized CLIManager getInstance(Context context) {
        if (instance == null || instance.context != context) {
            instance = new CLIManager(context);
        }
        return instance;
    }

    public int getDeviceState() {
        return Settings.Global.getInt(context.getContentResolver(), "cli_device_state", 0);
    }
}
