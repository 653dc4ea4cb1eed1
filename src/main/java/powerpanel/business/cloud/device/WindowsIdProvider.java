/*
 * Reads the system UUID and the processor id on Windows by running wmic. When that yields nothing,
 * it runs a PowerShell Get-CimInstance query instead. Each reader returns the first output line
 * that is neither a header nor blank, trimmed. Every spawned process is destroyed and its reader
 * closed in finally.
 */
package powerpanel.business.cloud.device;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * DeviceID
 */
public class WindowsIdProvider implements IdProvider {

	/**
	 * An IOException from wmic, for example when the tool is absent, is logged and leaves result
	 * empty, which triggers the PowerShell fallback.
	 */
	@Override
	public String getUuid() {
		String result = "";
		Process p = null;
		BufferedReader br = null;
		try {
			p = Runtime.getRuntime().exec(
					"wmic path win32_computersystemproduct get uuid");

			br = new BufferedReader(new InputStreamReader(p
					.getInputStream()));

			String line = null;
			while ((line = br.readLine()) != null) {
				// Any line containing "UUID" is taken as the column header and skipped, as are
				// blank lines.
				if (line.contains("UUID") || line.trim().isEmpty()) {
					continue;
				} else {
					result = line.trim();
					break;
				}
			}
		} catch (IOException e) {
			AppLog.log(AppLog.LEVEL_WARNING,"getSMBiosUUID error: " + e.getMessage());
		} finally {
			new StreamCloser().closeBufferedReader(br);
			if (p != null) {
				p.destroy();
			}
		}
		if (result.isEmpty())
			result = runPowerShell("(Get-CimInstance Win32_ComputerSystemProduct).UUID");
		return result;
	}

	@Override
	public String getProcessorId() {
		String result = "";
		Process p = null;
		BufferedReader br = null;
		try {
			p = Runtime.getRuntime().exec(
					"wmic path win32_processor get processorid");

			br = new BufferedReader(new InputStreamReader(p
					.getInputStream()));

			String line = null;
			while ((line = br.readLine()) != null) {
				// Lines containing "ProcessorId" are the header; the first other non-blank line is
				// the value.
				if (line.contains("ProcessorId") || line.trim().isEmpty()) {
					continue;
				} else {
					result = line.trim();
					break;
				}
			}
		} catch (IOException e) {
			AppLog.log(AppLog.LEVEL_WARNING,"getProcessorId error: " + e.getMessage());
		} finally {
			new StreamCloser().closeBufferedReader(br);
			if (p != null) {
				p.destroy();
			}
		}
		if (result.isEmpty())
			result = runPowerShell("(Get-CimInstance Win32_Processor).ProcessorId");
		return result;
	}

	/**
	 * Returns the first non-blank output line, trimmed, or "" when there is none or the process
	 * fails to start. The command text is wrapped in double quotes after powershell -command.
	 */
	private String runPowerShell(String command) {
		Process p = null;
		BufferedReader br = null;
		try {
			p = Runtime.getRuntime().exec(
					"powershell -command \"" + command + "\"");

			br = new BufferedReader(new InputStreamReader(p
					.getInputStream()));

			String line = null;
			while ((line = br.readLine()) != null) {
				if (line.trim().isEmpty()) {
					continue;
				} else {
					return line.trim();
				}
			}
		} catch (Exception e) {
			AppLog.log(AppLog.LEVEL_WARNING,"getByPowerShell " + command + " error: " + e.getMessage());
		} finally {
			new StreamCloser().closeBufferedReader(br);
			if (p != null) {
				p.destroy();
			}
		}
		return "";
	}
}
