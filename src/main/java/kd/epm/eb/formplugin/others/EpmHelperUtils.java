/*
 * Reads the JAR manifests that contain a class and renders their main attributes as text.
 * getJarManifestList turns the class name into its .class resource path and asks the class loader
 * for every matching URL. It keeps the manifest of each URL that is served from a jar.
 * getManifestString loads the class by name, then writes a timestamp line followed by one "key:
 * value" line per main attribute. Both methods log any Throwable and return what they have
 * collected, so callers get partial or empty results instead of exceptions.
 */
package kd.epm.eb.formplugin.others;

import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.utils.convert.Convert;

/**
 * Helper 功能类
 **/
public class EpmHelperUtils
{
    private static final Log log = LogFactory.getLog(EpmHelperUtils.class);
    
    /**
     * 获取包清单
     * @param clazz - 类
     * @return 包清单列表
     */
    public static List<Manifest> getJarManifestList(Class<?> clazz)
    {
        List<Manifest> manifestList = new ArrayList<>(1);
        try
        {
            ClassLoader classLoader = clazz.getClassLoader();
            // For example, kd.epm.eb.formplugin.others.EpmHelperPlugin becomes
            // kd/epm/eb/formplugin/others/EpmHelperPlugin.class.
            String resourceString = clazz.getName().replace('.', '/').concat(".class");
            // getResources returns every copy the loader can see, so a class packaged in two jars
            // yields two manifests.
            Enumeration<URL> enumeration = classLoader.getResources(resourceString);
            while(enumeration.hasMoreElements())
            {
                //1、根据url获取jarUrlConnection对象
                URL url = enumeration.nextElement();
                URLConnection urlConnection = url.openConnection();
                // Resources loaded from directories rather than jars are skipped, so they add
                // nothing to the list.
                if(urlConnection instanceof JarURLConnection)
                {
                    JarURLConnection jarURLConnection = (JarURLConnection)urlConnection;
                    //2、通过jarURLConnection获取JarFile对象
                    JarFile jarFile = jarURLConnection.getJarFile();
                    //3、通过jarFile获取Manifest对象
                    Manifest manifest = jarFile.getManifest();
                    // The manifest is read before the jar is closed; a cached shared jar is left open.
                    if(!jarURLConnection.getUseCaches())
                    {
                        jarFile.close();
                    }
                    manifestList.add(manifest);
                }
            }
        }
        catch(Throwable throwable)
        {
            log.error("EpmHelperUtils.getJarManifestList", throwable);
        }
        return manifestList;
    }
    
    /**
     * 获取包清单
     * @param clazzString - 类全名
     * @return 包清单列表
     */
    public static List<Manifest> getJarManifestList(String clazzString) throws ClassNotFoundException
    {
        // Class.forName also initializes the class, and a missing class raises
        // ClassNotFoundException to the caller.
        return getJarManifestList(Class.forName(clazzString));
    }
    
    /**
     * 获取包清单详情
     * @param clazzString - 类全名
     * @return 包清单详情
     */
    public static String getManifestString(String clazzString)
    {
        List<String> lineStringList = new ArrayList<>(20);
        try
        {
            // The timestamp goes in first, so even a failed lookup returns one line showing when
            // it ran.
            lineStringList.add(LocalDateTime.now().toString());
            List<Manifest> jarManifestList = EpmHelperUtils.getJarManifestList(clazzString);
            for(Manifest manifest : jarManifestList)
            {
                Attributes attributes = manifest.getMainAttributes();
                for(Map.Entry<Object, Object> objectEntry : attributes.entrySet())
                {
                    // Each attribute becomes one line, such as "Manifest-Version: 1.0".
                    lineStringList.add(Convert.toStr(objectEntry.getKey()) + ": " + Convert.toStr(objectEntry.getValue()));
                }
            }
        }
        catch(Throwable throwable)
        {
            log.error("EpmHelperUtils.getManifestString", throwable);
        }
        // Lines from several manifests are joined with no separator between one jar and the next.
        return String.join("\n", lineStringList);
    }
}
