/*
 * Deletes old .mp4 files from one directory. run_cleaner checks the path, computes a cutoff time
 * from a day count, then walks only the direct entries of that directory. It removes each name
 * ending in .mp4, in any letter case, whose last-modified time is before the cutoff.
 */
package mm.elettroserver.drv;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DirectoryCleanerProc {

	private static Logger log = Logger.getLogger(DirectoryCleanerProc.class.getName());

	public static void run_cleaner(
			String     cleanup_dir,
			int        cleanup_days
	) throws Exception {
		File fd = new File(cleanup_dir);
		if (!fd.isDirectory()) {
			log.severe("run_cleaner bad cleanup_dir="+cleanup_dir);
			return;
		}
		String abs_path = fd.getAbsolutePath();
		// Absolute paths shorter than 10 characters are refused, so a shallow directory such as
		// /tmp is never cleaned.
		if (abs_path.length()<10) {
			log.severe("run_cleaner bad len cleanup_dir="+cleanup_dir);
			return;
		}
		// Cutoff in epoch milliseconds. The 24L keeps the product in long, so large day counts
		// cannot overflow int; for example, 10 days subtracts 864,000,000 ms.
		long min_epoch = System.currentTimeMillis()-(cleanup_days*24L*60*60000);
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		log.info("run_cleaner min_epoch="+sdf.format(new Date(min_epoch)));
		File[] file_list = fd.listFiles();
		Pattern regexp = Pattern.compile("^(?i).*[.](mp4)$");
		for(File file_one : file_list) {
			log.fine("file_one "+file_one.getName());
			Matcher matcher = regexp.matcher(file_one.getName());
			if (matcher.matches()) {
				long mod_epoch = file_one.lastModified();
				if (mod_epoch<min_epoch) {
					log.info("deleting file_one "+file_one.getName());
					file_one.delete();
				}
			}
		}
	}
}
