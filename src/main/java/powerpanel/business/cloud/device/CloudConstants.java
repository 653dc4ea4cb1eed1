/*
 * Supplies two fixed lists of names: database tables that hold preferences, and keys treated as
 * sensitive. Each call builds a new ArrayList, so a caller can change its copy without affecting
 * later calls.
 */
package powerpanel.business.cloud.device;

import java.util.ArrayList;
import java.util.List;

public class CloudConstants {

    public static List<String> getPreferenceTables(){
        List<String> tables = new ArrayList<>();
        tables.add("CLOUD_PREFERENCE");
        tables.add("EMQ_AUTHENTICATION");
        return tables;
    }

    public static List<String> getSensitiveKeys(){
        List<String> tables = new ArrayList<>();
        tables.add("CLOUD_ACCOUNT");
        tables.add("CLOUD_PASSWORD");
        tables.add("PID");
        tables.add("EMAIL");
        tables.add("ACCOUNT");
        tables.add("PASSWORD");
        return tables;
    }
}
