/*
 * Locates this class's own compiled class file at runtime and derives strings from that location.
 * getClassURL resolves the simple class name as a resource, and the other instance methods reuse
 * it as a string, with nested protocols peeled off, or rewritten into a path under service/insert.
 */
package org.talend.components.dataqualityrule.service;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class QlikRulesFileLocation {

    public String findClassPath() {
        URL url = getClassURL();
        return url.toString();
    }

    public URL getClassURL() {
        String strClassName = getClass().getName();
        String strPackageName = "";
        if (getClass().getPackage() != null) {
            strPackageName = getClass().getPackage().getName();
        }
        String strClassFileName = "";
        if (!"".equals(strPackageName)) {
            // Drops the package prefix and dot, e.g. "a.b.C" in package "a.b" gives "C", because
            // getResource resolves relative to the class's own package.
            strClassFileName = strClassName.substring(strPackageName.length() + 1, strClassName.length());
        } else {
            strClassFileName = strClassName;
        }
        URL url = null;

        url = this.getClass().getResource(strClassFileName + ".class");
        return url;
    }

    public URL getClassURLWithOutProtocol() {
        URL classURL = getClassURL();
        try {
            // Each pass re-parses the path as a URL, peeling one protocol, e.g.
            // jar:file:/x.jar!/p/C.class becomes file:/x.jar!/p/C.class; the loop ends when a path
            // no longer parses and the catch is reached.
            while (classURL != null && classURL.getProtocol() != null) {
                classURL = new URL(classURL.getPath());
            }
        } catch (MalformedURLException ignored) {
            log.warn("{} can not convert to new URL", classURL.getPath());
        }
        return classURL;
    }

    public String getClassURLPackagePath() {
        String path = getClassURL().getPath();
        // Keeps the part after the first "!", the entry inside a jar; with no "!", indexOf gives
        // -1 and the whole path stays.
        String qlikClassPathStr = path.substring(path.indexOf("!") + 1);
        String talendClassPathStr = qlikClassPathStr.replace("service", "service/insert");
        talendClassPathStr = talendClassPathStr.replace("QlikRulesFileLocation", "QlikTalendRulesFileLocation");
        return talendClassPathStr.replace(".class", "");
    }

    public static String findJarFile(Class<?> targetClass) {
        String jarFilePath = targetClass.getProtectionDomain().getCodeSource().getLocation().getFile();
        // Code source locations are percent-encoded, so %20 turns back into a space.
        return URLDecoder.decode(jarFilePath, StandardCharsets.UTF_8);
    }
}
