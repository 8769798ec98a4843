import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.BundleContext;

/**
 * Starts Equinox, then installs and starts each folder given, in order, as a directory bundle by
 * its "reference:file:" location (BundleUtil reads it back). Equinox's own osgi.bundles list would
 * install them as "initial@reference:file:<relative path>" instead.
 * Run by bin/start.sh: java -cp <launcher class path> bin/Launcher.java /abs/001_web/ /abs/002_lte/
 */
public class Launcher {
	public static void main(String[] args) throws Exception {
		BundleContext context = EclipseStarter.startup(new String[0], null);
		for (String folder : args) {
			context.installBundle("reference:file:" + folder).start();
		}
	}
}
