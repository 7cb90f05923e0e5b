/*
 * Reports facts about the running environment: the patching model code and execution mode from
 * OPatchEnv, a major.minor OUI version, and whether an oui location and a specific content-store
 * jar exist on disk. For the jar check, locateClass first resolves the URL the OPS class was
 * loaded from into a class root directory or a jar file, and the jar is then looked for in that
 * directory.
 */
package oracle.opatch.ops;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

import oracle.opatch.OPatchEnv;
import oracle.opatch.OPatchSDK;
import oracle.opatch.PatchingModel;
import oracle.opatch.opatchlogger.OLogger;

public class EnvInfo {

    private int modelCode = 1;
    private String execMode = "CLI";

    public int getModelCode() {
        return PatchingModel.returnModelCode(OPatchEnv.getOracleHome());
    }

    public String getExecMode() {
        if (OPatchEnv.isOPatchSDKMode()) {
            return "SDK";
        } else {
            return "CLI";
        }
    }

    public String getOUIVersion() {
        String ouiVersion = OPatchSDK.getOUIVersion();
        // Splits on a literal dot, since the regex is escaped, and keeps the first two parts, e.g.
        // "11.2.0.3.0" becomes "11.2"; the version needs at least two dot-separated parts.
        String ouiVerParts[] = ouiVersion.split("\\.");
        return ouiVerParts[0] + "." + ouiVerParts[1];
    }

    public boolean isOUIExists() {
        StringBuffer ouiLocation = null;
        String oracleHomePath = OPatchEnv.getOracleHome();
        String cmdOuiLocation = System.getProperty("OPatch.OUI_LOCATION");

        // A non-blank OPatch.OUI_LOCATION system property takes precedence, and a value of only
        // spaces counts as unset; otherwise the path is the Oracle home followed by a separator
        // and "oui".
        if (cmdOuiLocation != null && cmdOuiLocation.trim().length() != 0) {
            ouiLocation = new StringBuffer(cmdOuiLocation);
        } else {
            ouiLocation = new StringBuffer(oracleHomePath);
            ouiLocation.append(File.separator);
            ouiLocation.append("oui");
        }
        OLogger.debug("isOUIBased: Path to oui location: "
                                            + ouiLocation.toString());

        File f = new File(ouiLocation.toString());
        // Only existence is tested, so a plain file at that path also gives true.
        return f.exists();
    }

    public boolean isCASJarExists() {

        boolean isExist = false;
        File pathToClass = null;
        try {
            // Gives the class root directory when OPS comes from a folder, or the jar file itself
            // when it comes from a jar.
            pathToClass = locateClass("oracle.opatch.ops.OPS", getClass().getClassLoader());
             if (pathToClass != null && pathToClass.exists()){
                File classDir = null;
                try {
                    // A directory is searched directly, while for a jar its parent directory is
                    // used, so the content-store jar must sit next to that jar.
                    if (pathToClass.isDirectory()) {
                       classDir = pathToClass;
                    } else {
                        classDir = new File(pathToClass.getParent());
                    }
                    File casJar = new File(classDir +  File.separator  +  "com.oracle.glcm.patch.content-store" +  "_" + "12.2.0.2.8.jar");
                    if (casJar.exists()) {
                        isExist = true;
                    }
                    OLogger.debug("isCASJarExists: Path to CAS jar: " + classDir);
                    OLogger.debug("isCASJarExists: Is CAS jar exists: " + isExist);
                } catch (RuntimeException re) {
                    OLogger.println("OPatch cannot locate CAS jar.");
                }
            }
        } catch (RuntimeException re) {
            // Any RuntimeException while locating, including a wrapped decoding or URL error from
            // locateClass, is only reported and leaves the result false.
            OLogger.println("OPatch cannot locate CAS jar.");
        }
        return isExist;
    }

    /**
     * Locates the file system location the given class was loaded from,
     * using the given class loader. Returns null if the class cannot be
     * located or is not loaded from a file or JAR.
     */
    private File locateClass(String className, ClassLoader classloader) throws RuntimeException {
        File resourcePath = null;
        if (className != null && classloader != null) {
            try {
                // A name already ending in .class is used as it is; otherwise dots become slashes,
                // e.g. oracle.opatch.ops.OPS becomes oracle/opatch/ops/OPS.class.
                URL classResource = classloader.getResource(
                        (className.endsWith(".class")) ? className :
                        (className.replace('.', '/') + ".class"));
                // A missing resource is only reported, and the method then returns null.
                if (classResource == null) {
                    OLogger.println("Unable to locate class " + className);
                }
                else {
                    String fileComponent = classResource.getFile();
                    if (classResource.getProtocol().equals("file")) {
                        // resource was found in a folder
                        int classFileIndex = fileComponent.lastIndexOf(className.replace('.', '/'));
                        // Cutting at the class path leaves the class root, e.g.
                        // /opt/x/classes/oracle/opatch/ops/OPS.class becomes /opt/x/classes/.
                        if (classFileIndex != -1)
                            fileComponent = fileComponent.substring(0, classFileIndex);
                        // URLDecoder turns '+' into a space, so literal plus signs are escaped as
                        // %2B first and come back as '+' after decoding.
                        fileComponent = fileComponent.replaceAll("\\+", "%2B");
                        resourcePath = new File(URLDecoder.decode(fileComponent, "UTF-8"));
                    } else if (classResource.getProtocol().equals("jar")) {
                        // resource was found within a JAR archive;
                        // strip the entry path to get the JAR file
                        int classSeparatorIndex = fileComponent.lastIndexOf("!");
                        // For a jar the file part looks like
                        // file:/opt/x/lib/a.jar!/oracle/opatch/ops/OPS.class; the text before the
                        // last '!' is the jar's own URL, which is decoded and parsed again to get
                        // its path.
                        if (classSeparatorIndex != -1)
                            fileComponent = fileComponent.substring(0, classSeparatorIndex);
                        fileComponent = fileComponent.replaceAll("\\+", "%2B");
                        URL u = new URL(URLDecoder.decode(fileComponent, "UTF-8"));
                        resourcePath = new File(u.getFile());
                    }
                }
            } catch(UnsupportedEncodingException e) {
                // Both checked exceptions are rewrapped as RuntimeException with the original
                // message and stack trace to fit the unchecked signature.
                RuntimeException re = new RuntimeException(e.getMessage());
                re.setStackTrace(e.getStackTrace());
                throw re;
            } catch(MalformedURLException e) {
                RuntimeException re = new RuntimeException(e.getMessage());
                re.setStackTrace(e.getStackTrace());
                throw re;
            }
        }
        // Stays null for null arguments, a missing class, or a protocol other than file or jar.
        return resourcePath;
    }

}
