/*
 * Copies the test cloudConfig.properties, minus the EMQ TLS key, into a temp directory. It then
 * loads a fresh copy of the library through a class loader that searches that directory before the
 * library's own code location. CloudManager.getInstance is called through that loader and must
 * return an instance.
 */
package powerpanel.business.cloud;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A host's cloudConfig.properties without the EMQ TLS entry: the library, loaded with that file
 * first on its class path, still starts.
 */
public class ConfigWithoutTlsEntryTest {

	@Test
	void startsWhenTheTlsEntryIsMissing(@TempDir Path dir) throws Exception {
		Properties properties = new Properties();
		try (InputStream in = getClass().getClassLoader().getResourceAsStream("cloudConfig.properties")) {
			properties.load(in);
		}
		// remove returns the old value, so a non-null result proves the key existed and was really
		// dropped.
		assertNotNull(properties.remove(CloudConfig.emqTlsEnableKey));
		try (OutputStream out = Files.newOutputStream(dir.resolve("cloudConfig.properties"))) {
			properties.store(out, null);
		}
		CloudTestSupport.deleteDatabase();

		// The directory or archive the compiled CloudManager came from. It is listed after the
		// temp directory so the edited properties file is found first.
		URL library = CloudManager.class.getProtectionDomain().getCodeSource().getLocation();
		try (URLClassLoader loader = new URLClassLoader(new URL[] { dir.toUri().toURL(), library },
				getClass().getClassLoader()) {
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				synchronized (getClassLoadingLock(name)) {
					if (!name.startsWith("powerpanel.")) {
						return super.loadClass(name, resolve);
					}
					Class<?> loaded = findLoadedClass(name);
					return loaded != null ? loaded : findClass(name);
				}
			}

			@Override
			public URL getResource(String name) {
				URL url = findResource(name);
				return url != null ? url : super.getResource(name);
			}
		}) {
			// The CloudManager loaded here is a different Class from CloudManager.class, so it is
			// reached by reflection. getInstance takes ten String parameters.
			Class<?>[] types = new Class<?>[10];
			Arrays.fill(types, String.class);
			Object manager = loader.loadClass(CloudManager.class.getName()).getMethod("getInstance", types).invoke(null, "",
					"", CloudTestSupport.USN, CloudTestSupport.HMAC, CloudTestSupport.SECRET, CloudTestSupport.TOKEN,
					"no-trust-store", CloudTestSupport.DB_ACCOUNT, CloudTestSupport.DB_PASSWORD, CloudTestSupport.DB_DEVICE_ID);
			assertNotNull(manager);
		}
	}
}
