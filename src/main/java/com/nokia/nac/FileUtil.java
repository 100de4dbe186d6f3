package com.nokia.nac;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads single-line settings from text resources packaged in the JAR.
 */
class FileUtil {
    /**
     * Reads the app type from a file included in the JAR -package.
     * Returns the default value if the file is not found.
     * @param defaultValue
     * @return
     */
    static String getAppType(String defaultValue) {
        String appType = defaultValue;
        InputStream in = null;
        try {
            // An absolute resource path resolves from the JAR root regardless of which class is
            // used to look it up.
            Class clazz = Runtime.getRuntime().getClass();
            in = clazz.getResourceAsStream("/com/nokia/nac/app-type.txt");
            if (in != null) {
                appType = readLine(in);
                // The stream is closed here and again in finally. A failure on the second close is
                // ignored.
                in.close();
            }
        } catch (Exception e) {
            // do nothing;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    // do nothing
                }
            }
        }
        
        Logger.log("appType: " + appType);
        return appType;
    }
    
    static String getNacVersion(String defaultValue) {
        String nacVersion = getOneLinePropertyFromFile("/com/nokia/nac/nac-version.txt");
        // Null covers a missing, unreadable or empty file, so all three fall back to the default.
        if (nacVersion == null) {
            nacVersion = defaultValue;
        }
        Logger.log("nacVersion: " + nacVersion);
        return nacVersion;
    }
    
    private static String getOneLinePropertyFromFile(String fileName) {
        String propertyValue = null;
        InputStream in = null;
        try {
            Class clazz = Runtime.getRuntime().getClass();
            in = clazz.getResourceAsStream(fileName);
            if (in != null) {
                propertyValue = readLine(in);
                in.close();
            }
        } catch (Exception e) {
            // do nothing;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    // do nothing
                }
            }
        }
        
        return propertyValue;
    }
    
    /**
     * Reads string from input stream until new line.
     * @throws IOException 
     *
     */
    private static String readLine(InputStream input) throws IOException {
        // read char by char until newline.
        StringBuffer strBuf = new StringBuffer("");
        int i;
        // The platform default encoding is used. Reading stops at the first CR or LF, so a file
        // starting with a newline gives "" rather than null.
        InputStreamReader reader = new InputStreamReader(input);
        while ((i = reader.read()) != -1) {
            if ((char)i == '\r' || (char)i == '\n') {
                return strBuf.toString();
            } else {
                strBuf.append((char)i);
            }
        }
        // no newline found; return what was read, or null if nothing
        if (strBuf.length() > 0) {
            return strBuf.toString();
        } else {
            return null;
        }
    }
}
