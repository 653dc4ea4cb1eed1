/*
 * Gets the hardware UUID on macOS by running system_profiler SPHardwareDataType and scanning its
 * output line by line. The processor id is always the empty string.
 */
package powerpanel.business.cloud.device;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class MacIdProvider implements IdProvider {

	@Override
	public String getUuid() {
		String cmd = "system_profiler SPHardwareDataType";
		String result = "";
		Runtime r = Runtime.getRuntime();
		try {
			Process p = r.exec(cmd);
			if (p != null) {
				BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
				String s = "";
				while ((s = in.readLine()) != null) {
                    // Takes the first line containing "UUID: " past its first character and keeps
                    // only the text after the label, so "  Hardware UUID: ABC" gives "ABC".
                    if (s.indexOf("UUID: ") > 0) {
                    	result = s.substring(s.indexOf("UUID: "), s.length());
                    	result = result.replace("UUID: ", "");
                        break;
                    }
                }
				// Any exception, including from waitFor, is logged; result keeps what was found so
				// far, or "" if no line matched.
				p.waitFor();
				in.close();
				p.destroy();
			}
		} catch (Exception e) {
			AppLog.logException(e);
		}
		AppLog.log(AppLog.LEVEL_DETAIL,"get SMBios UUID: " + result);
		return result;
	}

	@Override
	public String getProcessorId() {
		return "";
	}

}
