/*
 * Implements IdProvider by running dmidecode to read the machine's system UUID and returning the
 * first output line, trimmed. On any failure or with no output it returns an empty string, and the
 * processor ID is always empty.
 */
package powerpanel.business.cloud.device;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class SystemUuidProvider implements IdProvider {

    @Override
    public String getUuid() {
        String cmd = "dmidecode -s system-uuid";
        String result = "";
        try {
            // Runtime.exec splits this string on whitespace and runs it directly, without a shell.
            Process process = Runtime.getRuntime().exec(cmd);
            if (process != null) {
                BufferedReader stdInputReader = new BufferedReader(
                        new InputStreamReader(process.getInputStream()));
                String line = stdInputReader.readLine();
                result = line == null ? "" : line.trim();
                process.waitFor();
                stdInputReader.close();
                process.destroy();
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return result;
    }
    @Override
    public String getProcessorId() {
        return "";
    }
}
