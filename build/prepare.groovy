// Build step run by gmavenplus at generate-sources (see pom.xml):
// 1. unpacks every AAR the app depends on under target/aar (jetifying the ones built on the old
//    support library), rewrites the three aapt2-only forms in their resources, and puts their
//    classes beside the app's (target/classes, or target/test-classes for test-scoped ones);
// 2. copies src/main/java, less the files listed in build/excluded.txt, to target/app-src;
// 3. runs Debian's aapt over src/main/res and the libraries' res: R.java for the app's package,
//    for com.zenrilor and for each library package, and the resource package Robolectric loads
//    (target/resources.ap_, named in test_config.properties on the test class path).
import groovy.ant.AntBuilder
import com.android.tools.build.jetifier.core.config.ConfigParser
import com.android.tools.build.jetifier.processor.FileMapping
import com.android.tools.build.jetifier.processor.Processor

def base = project.basedir
def target = new File(project.build.directory)
def ant = new AntBuilder()
ant.project.buildListeners.each { it.messageOutputLevel = 1 }

// 1. AARs
def aarRoot = new File(target, 'aar')
def classes = new File(project.build.outputDirectory)
def testClasses = new File(project.build.testOutputDirectory)
def libs = []
def jetifier = null
project.artifacts.findAll { it.type == 'aar' }.sort { it.artifactId }.each { a ->
    def dir = new File(aarRoot, "${a.groupId}-${a.artifactId}")
    def stamp = new File(dir, '.unpacked')
    if (!stamp.exists() || stamp.text != a.version) {
        ant.delete(dir: dir, quiet: true)
        def aar = a.file
        def zip = new java.util.zip.ZipFile(aar)
        def jar = zip.getEntry('classes.jar')
        def support = jar != null && !a.groupId.startsWith('androidx') && !a.groupId.startsWith('com.google') && new java.util.zip.ZipInputStream(zip.getInputStream(jar)).withCloseable { zin ->
            def e, found = false
            while (!found && (e = zin.nextEntry) != null) {
                if (e.name.endsWith('.class')) found = zin.readAllBytes().with { b -> new String(b, 'ISO-8859-1').contains('android/support/') }
            }
            found
        }
        zip.close()
        if (support) {
            if (jetifier == null) {
                jetifier = Processor.getField('Companion').get(null).createProcessor3(
                        ConfigParser.INSTANCE.loadDefaultConfig(), false, false, true, false, false, null)
            }
            def out = new File(target, "jetified/${aar.name}")
            out.parentFile.mkdirs()
            jetifier.transform([new FileMapping(aar, out)] as Set, true)
            aar = out
        }
        ant.unzip(src: aar, dest: dir)
        def res = new File(dir, 'res')
        if (res.isDirectory()) {
            res.eachFileRecurse(groovy.io.FileType.FILES) { f ->
                if (!f.name.endsWith('.xml')) return
                def text = f.getText('UTF-8'), orig = text
                if (f.parentFile.name.startsWith('values')) {
                    text = text.replaceAll(/<id\s+name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                    text = text.replaceAll(/<id\s+name="([^"]+)"\s*>\s*<\/id>/, '<item type="id" name="$1"/>')
                    text = text.replaceAll(/(<attr\s+name="android:[^"]+")\s+format="[^"]*"/, '$1')
                    text = text.replaceAll(/<attr\s+format="[^"]*"\s+(name="android:[^"]+")/, '<attr $1')
                }
                if (f.parentFile.name.startsWith('layout')) text = text.replace('"@id/', '"@+id/')
                if (text != orig) f.setText(text, 'UTF-8')
            }
        }
        def into = a.scope == 'test' ? testClasses : classes
        into.mkdirs()
        if (new File(dir, 'classes.jar').exists()) {
            ant.unzip(src: new File(dir, 'classes.jar'), dest: into) { patternset { exclude(name: 'META-INF/**') } }
            // Kotlin finds a library's top-level functions (extensions such as viewModels) by it
            ant.unzip(src: new File(dir, 'classes.jar'), dest: into) { patternset { include(name: 'META-INF/*.kotlin_module') } }
        }
        new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.each { ant.unzip(src: it, dest: into) }
        stamp.text = a.version
    }
    def manifest = new File(dir, 'AndroidManifest.xml')
    def pkg = manifest.exists() ? new groovy.xml.XmlSlurper().parse(manifest).@package.text() : ''
    libs << [dir: dir, pkg: pkg]
}

// 2. sources that build (the app's classes of an earlier build go, so that a file left out now
//    is not found compiled from before)
ant.delete(dir: new File(classes, 'com/zenrilor'), quiet: true)
def excluded = new File(base, 'build/excluded.txt').readLines()
        .findAll { it.trim() && !it.startsWith('#') && !it.startsWith(' ') }
        .collect { it.split(':')[0].trim() } as Set
def appSrc = new File(target, 'app-src')
ant.delete(dir: appSrc, quiet: true)
ant.copy(todir: appSrc, preservelastmodified: true) {
    fileset(dir: new File(base, 'src/main/java')) { excluded.each { exclude(name: it) } }
}

def appPkg = new groovy.xml.XmlSlurper().parse(new File(base, 'src/main/AndroidManifest.xml')).@package.text()
// the merged manifest, as the Android build makes it: the app's, with the components and
// permissions that the libraries' manifests declare
def merged = new File(base, 'src/main/AndroidManifest.xml').getText('UTF-8')
def libParts = new StringBuilder(), libPerms = new StringBuilder()
libs.each {
    def m = new File(it.dir, 'AndroidManifest.xml')
    if (!m.exists()) return
    def text = m.getText('UTF-8').replaceAll(/(?s)<!--.*?-->/, '').replace('${applicationId}', appPkg)
    def app = text =~ /(?s)<application[^>]*>(.*?)<\/application>/
    if (app.find()) libParts << app.group(1)
    (text =~ /(?s)<uses-permission\b.*?\/>/).each { if (!merged.contains(it)) libPerms << it << '\n' }
}
// a component that several libraries declare (Firebase's ComponentDiscoveryService, androidx's
// InitializationProvider) becomes one, holding the meta-data of all, as the merger makes it
def seen = [:]
def parts = libParts.toString().replaceAll(/<(service|provider|receiver|activity)\b([^>]*?)\s*\/>/, '<$1$2></$1>').replaceAll(/(?s)<(service|provider|receiver|activity)\b([^>]*[^\/])>(.*?)<\/\1>/) { all, tag, attrs, body ->
    def name = (attrs =~ /android:name="([^"]+)"/)[0][1]
    if (seen.containsKey(name)) { seen[name][2] << body; return '' }
    seen[name] = [tag, attrs, new StringBuilder(body)]
    return "@@${name}@@"
}
seen.each { name, c -> parts = parts.replace("@@${name}@@", "<${c[0]}${c[1]}>${c[2]}</${c[0]}>") }
merged = merged.replaceFirst('<manifest ', '<manifest xmlns:tools="http://schemas.android.com/tools" ')
        .replace('</application>', parts + '</application>')
        .replace('<application', libPerms.toString() + '<application')
def mergedManifest = new File(target, 'AndroidManifest.xml')
mergedManifest.setText(merged, 'UTF-8')

// 3. resources
def genR = new File(target, 'generated-sources/r')
ant.delete(dir: genR, quiet: true)
genR.mkdirs()
def extra = (['com.zenrilor'] + libs.collect { it.pkg }).findAll { it && it != appPkg }.unique()
def cmd = [project.properties['aapt'], 'package', '-f', '-m', '--auto-add-overlay',
           '-M', mergedManifest.path,
           '-I', project.properties['framework.res'],
           '-J', genR.path, '-F', new File(target, 'resources.ap_').path,
           '--extra-packages', extra.join(':'),
           '-S', new File(base, 'src/main/res').path]
libs.each { if (new File(it.dir, 'res').isDirectory()) cmd += ['-S', new File(it.dir, 'res').path] }
def assets = new File(base, 'src/main/assets')
if (assets.isDirectory()) cmd += ['-A', assets.path]
def proc = cmd.execute()
def err = new StringBuffer()
proc.consumeProcessErrorStream(err)
proc.inputStream.text
if (proc.waitFor() != 0) throw new IllegalStateException("aapt failed:\n" + err)

// BuildConfig, as the Android build writes it for the app's package (flavor and build type from the pom)
def buildConfig = new File(genR, appPkg.replace('.', '/') + '/BuildConfig.java')
buildConfig.text = """package ${appPkg};

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "${appPkg}";
    public static final String BUILD_TYPE = "${project.properties['build.type']}";
    public static final String FLAVOR = "${project.properties['build.flavor']}";
}
"""

def config = new File(testClasses, 'com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = """android_merged_manifest=${mergedManifest.path}
android_resource_apk=${new File(target, 'resources.ap_').path}
android_custom_package=${appPkg}
""" + (assets.isDirectory() ? "android_merged_assets=${assets.path}\n" : '')
