// Android build steps that Maven lacks: puts each AAR's classes.jar on the classpath, builds the
// resource apk and R classes with Debian's aapt, tells Robolectric where they are, and builds the
// native library integritybc-jni with gcc for this machine.
import java.util.zip.ZipFile
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def base = project.basedir
def target = new File(project.build.directory)
def aarDir = new File(target, "aar")
def resDirs = [new File(base, "src/main/res"), new File(base, "src/test/res")]
def packages = []

project.artifacts.findAll { it.type == "aar" }.each { artifact ->
    def dir = new File(aarDir, "${artifact.groupId}.${artifact.artifactId}")
    def zip = new ZipFile(artifact.file)
    zip.entries().findAll { !it.directory && (it.name ==~ /classes\.jar|AndroidManifest\.xml|res\/.*/) }.each {
        def out = new File(dir, it.name)
        out.parentFile.mkdirs()
        out.bytes = zip.getInputStream(it).bytes
    }
    zip.close()
    artifact.file = new File(dir, "classes.jar")
    artifact.artifactHandler = new DefaultArtifactHandler(type: "aar", extension: "jar", addedToClasspath: true)
    def res = new File(dir, "res")
    if (res.directory) {
        // aapt rejects the shorthand <id name="x"/> that some values files use
        res.eachFileRecurse { if (it.name.endsWith(".xml")) it.text = it.text.replaceAll(/<id name=/, '<item type="id" name=') }
        resDirs << res
    }
    packages << (new File(dir, "AndroidManifest.xml").text =~ /package="([^"]+)"/)[0][1]
}

def run(List command) {
    def process = command.collect { it.toString() }.execute()
    process.consumeProcessOutput(System.out, System.err)
    if (process.waitFor() != 0) throw new RuntimeException("failed: " + command.join(" "))
}

def rDir = new File(target, "generated-sources/r")
rDir.mkdirs()
def manifest = new File(base, "src/test/AndroidManifest.xml")
def apk = new File(target, "resources.ap_")
run(["aapt", "package", "-f", "--auto-add-overlay", "-m", "-J", rDir, "-M", manifest, "-F", apk,
     "-I", "/usr/share/android-framework-res/framework-res.apk",
     "--extra-packages", packages.unique().join(":")] + resDirs.findAll { it.directory }.collectMany { ["-S", it] })
project.addCompileSourceRoot(rDir.path)
project.addCompileSourceRoot(new File(base, "stubs").path)

def config = new File(target, "test-classes/com/android/tools/test_config.properties")
config.parentFile.mkdirs()
config.text = """android_merged_manifest=${manifest}
android_merged_assets=${new File(base, "src/test/assets")}
android_resource_apk=${apk}
android_custom_package=ooo.integrity
"""

def jdk = System.getProperty("java.home")
def jni = new File(target, "jni")
jni.mkdirs()
run(["gcc", "-shared", "-fPIC", "-O2", "-I$jdk/include", "-I$jdk/include/linux", "-o", new File(jni, "libintegritybc-jni.so")] +
    new File(base, "src/main/cpp").listFiles().findAll { it.name.endsWith(".c") })
