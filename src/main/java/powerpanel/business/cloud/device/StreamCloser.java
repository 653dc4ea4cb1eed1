/*
 * Closes the common java.io readers, writers and streams, one method per type. Each method ignores
 * null, logs failures through AppLog and doesn't throw IOException, so it can sit in a finally
 * block, as in AppLog.applyLogConfig and HttpClientFactory. FileWriter and PrintWriter are flushed
 * before closing. Assigning null to the parameter clears only the local copy; the caller's
 * variable still refers to the closed object.
 */
package powerpanel.business.cloud.device;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.zip.ZipInputStream;

public class StreamCloser {

	/**
	 * Instances hold no state, so a fresh one per use, as the callers create, behaves the same as
	 * a shared one.
	 */
	public StreamCloser() {
		super();
	}

	/**
	 * Closing a BufferedReader also closes the reader it wraps, so closing the outer wrapper is
	 * enough.
	 */
	public void closeBufferedReader(BufferedReader obj) {
		if (obj != null) {
			try {
				obj.close();
				obj = null;
			} catch (IOException e) {
				obj = null;
				AppLog.logException(e);
			}
		}
	}

	public void closeBufferedInputStream(BufferedInputStream obj) {
		if (obj != null) {
			try {
				obj.close();
				obj = null;
			} catch (IOException e) {
				obj = null;
				AppLog.logException(e);
			}
		}
	}

	public void closeFileInputStream(FileInputStream obj) {
		if (obj != null) {
			try {
				obj.close();
				obj = null;
			} catch (IOException e) {
				obj = null;
				AppLog.logException(e);
			}
		}
	}

	public void closeFileReader(FileReader obj) {
		if (obj != null) {
			try {
				obj.close();
				obj = null;
			} catch (IOException io) {
				obj = null;
				AppLog.logException(io);
			}
		}
	}

	public void closeInputStream(InputStream obj) {
		if (obj != null) {
			try {
				obj.close();
				obj = null;
			} catch (IOException io) {
				obj = null;
				AppLog.logException(io);
			}
		}
	}

	public void closeInputStreamReader(InputStreamReader obj) {
		if (obj != null) {
			try {
				obj.close();
				obj = null;
			} catch (IOException io) {
				obj = null;
				AppLog.logException(io);
			}
		}
	}

	public void closeBufferedOutputStream(BufferedOutputStream obj) {
		if (obj != null) {
			try {
				obj.close();
				obj = null;
			} catch (IOException io) {
				obj = null;
				AppLog.logException(io);
			}

		}
	}

	public void closeFileWriter(FileWriter obj) {
		if (obj != null) {
			try {
				obj.flush();
				obj.close();
				obj = null;
			} catch (IOException io) {
				obj = null;
				AppLog.logException(io);
			}
		}
	}

	public void closeFileOutputStream(FileOutputStream obj) {
		if (obj != null) {
			try {
				obj.close();
				obj = null;
			} catch (IOException e) {
				obj = null;
				AppLog.logException(e);
			}
		}
	}

	public void closeOutputStream(OutputStream obj) {
		if (obj != null) {
			try {
				obj.close();
				obj = null;
			} catch (IOException e) {
				obj = null;
				AppLog.logException(e);
			}
		}
	}

	public void closeOutputStreamWriter(OutputStreamWriter obj) {
		if (obj != null) {
			try {
				obj.close();
				obj = null;
			} catch (IOException io) {
				obj = null;
				AppLog.logException(io);
			}
		}
	}

	/**
	 * Closing a ZipInputStream also closes the stream it wraps.
	 */
	public void closeZipInputStream(ZipInputStream obj) {
		if (obj != null) {
			try {
				obj.close();
				obj = null;
			} catch (IOException io) {
				obj = null;
				AppLog.logException(io);
			}
		}
	}

	/**
	 * Catches Exception instead of IOException because PrintWriter's flush and close report I/O
	 * errors through checkError instead of throwing them.
	 */
	public void closePrintWriter(PrintWriter obj) {
		if (obj != null) {
			try {
				obj.flush();
				obj.close();
				obj = null;
			} catch (Exception io) {
				obj = null;
				AppLog.logException(io);
			}
		}
	}
}
