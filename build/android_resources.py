"""Android packaging steps that Maven has no plugin for; Maven runs this in generate-sources.

Unpacks the AAR libraries (classes into target/aar-classes, resources per library), rewrites the
three AAPT2-only forms that Debian's aapt v1 can't read, merges the libraries' manifest entries
into the app's (as Gradle's manifest merger would), and runs aapt once: R classes for the app and
for every library package, and the resource table target/resources.ap_ that Robolectric reads
through com/android/tools/test_config.properties.
"""
import glob
import os
import re
import subprocess
import xml.etree.ElementTree as ET
import zipfile

T = "target"
PACKAGE = "com.solvotia.player"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
ANDROID = "http://schemas.android.com/apk/res/android"
ET.register_namespace("android", ANDROID)
ET.register_namespace("tools", "http://schemas.android.com/tools")


def aapt1_compatible(path):
    with open(path, encoding="utf-8") as f:
        text = f.read()
    fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    fixed = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', fixed)
    fixed = re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"', r'<attr name="\1"', fixed)
    if "/layout" in path:
        fixed = fixed.replace('"@id/', '"@+id/')
    if fixed != text:
        with open(path, "w", encoding="utf-8") as f:
            f.write(fixed)


def unpack(aar):
    out = os.path.join(T, "aar-unpacked", os.path.basename(aar)[:-4])
    done = os.path.join(out, ".done")
    if not os.path.exists(done):
        with zipfile.ZipFile(aar) as z:
            for name in z.namelist():
                if name.startswith("res/") or name == "AndroidManifest.xml":
                    z.extract(name, out)
                elif name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                    z.extract(name, out)
                    with zipfile.ZipFile(os.path.join(out, name)) as jar:
                        jar.extractall(os.path.join(T, "aar-classes"))
        for xml in glob.glob(os.path.join(out, "res", "**", "*.xml"), recursive=True):
            aapt1_compatible(xml)
        open(done, "w").close()
    return out


def merge_manifests(libraries):
    tree = ET.parse("src/main/AndroidManifest.xml")
    application = tree.getroot().find("application")
    entries = {e.get("{%s}name" % ANDROID): e for e in application}
    packages = []
    for lib in libraries:
        path = os.path.join(lib, "AndroidManifest.xml")
        if not os.path.exists(path):
            continue
        with open(path, encoding="utf-8") as f:
            root = ET.fromstring(f.read().replace("${applicationId}", PACKAGE))
        packages.append(root.get("package"))
        lib_application = root.find("application")
        for entry in (lib_application if lib_application is not None else []):
            name = entry.get("{%s}name" % ANDROID)
            if name not in entries:
                entries[name] = entry
                application.append(entry)
            else:
                # Same component in several libraries (Firebase's ComponentDiscoveryService): one
                # entry with the meta-data of all.
                known = {e.get("{%s}name" % ANDROID) for e in entries[name]}
                entries[name].extend(e for e in entry if e.get("{%s}name" % ANDROID) not in known)
    merged = os.path.join(T, "AndroidManifest.xml")
    tree.write(merged, encoding="utf-8", xml_declaration=True)
    return merged, packages


def main():
    libraries = [unpack(aar) for aar in sorted(glob.glob(os.path.join(T, "aar", "*.aar")))]
    manifest, packages = merge_manifests(libraries)
    packages = sorted({p for p in packages if p and p != PACKAGE})
    resources = ["src/main/res"] + [os.path.join(l, "res") for l in libraries if os.path.isdir(os.path.join(l, "res"))]
    generated = os.path.join(T, "generated-sources", "r")
    os.makedirs(generated, exist_ok=True)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id", "-M", manifest]
    for res in resources:
        command += ["-S", res]
    command += ["-I", FRAMEWORK, "-J", generated, "--extra-packages", ":".join(packages),
                "-F", os.path.join(T, "resources.ap_")]
    with open(os.path.join(T, "aapt-args.txt"), "w") as f:
        f.write("\n".join("-S " + r for r in resources[1:]) + "\n--extra-packages " + ":".join(packages) + "\n")
    subprocess.run(command, check=True)
    config = os.path.join(T, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_resource_apk=%s\n" % os.path.abspath(os.path.join(T, "resources.ap_")))


main()
