#!/usr/bin/env python3
"""Compiles the app's resources with the Android libraries' resources using Debian's aapt.

Usage: resources.py BASEDIR FRAMEWORK_RES_APK ANDROID_ALL_JAR

- Unpacks the AARs that Maven copied to target/aars (target/test-aars): their classes go to
  target/classes (target/test-aar-classes), their res/ to target/aar-res after the fixes aapt1 needs.
- Builds target/resources.apk from the manifest, src/main/res, the libraries' res and src/main/assets.
- Writes one R class per library package (target/generated-sources/r) with this compile's ids.
- Fails when an id of src/main/java/com/garvaro/appclone/R.java differs from the compiled one.
- Writes com/android/tools/test_config.properties, where Robolectric finds the resources.
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

APP = "com.garvaro.appclone"
# Android attributes newer than the API 29 framework-res.apk that aapt links against.
NEW_ATTRS = ["lStar", "localeConfig"]

base, framework, android_all = sys.argv[1:4]
target = os.path.join(base, "target")
main = os.path.join(base, "src", "main")


def fail(message):
    sys.exit("resources.py: " + message)


def unpack_classes(aar, out):
    """Extracts classes.jar and libs/*.jar of one AAR into the folder out."""
    with zipfile.ZipFile(aar) as archive:
        for name in archive.namelist():
            if name == "classes.jar" or name.startswith("libs/") and name.endswith(".jar"):
                jar = os.path.join(target, "jar.tmp")
                with open(jar, "wb") as f:
                    f.write(archive.read(name))
                with zipfile.ZipFile(jar) as classes:
                    for entry in classes.namelist():
                        if not entry.endswith("/") and entry != "META-INF/MANIFEST.MF":
                            classes.extract(entry, out)
                os.remove(jar)


def fix(text, macros):
    """Rewrites what aapt1 rejects in the libraries' values and XML files."""
    text = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<attr\s+format="[^"]*"\s+name="(android:[^"]+)"', r'<attr name="\1"', text)
    text = re.sub(r'(<attr\s+name="android:[^"]+")\s+format="[^"]*"', r"\1", text)
    text = re.sub(r'<macro\s+name="[^"]+">[^<]*</macro>', "", text)
    text = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], text)
    return re.sub(r'<dimen\s+name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" name="\1">\2</item>', text)


def unpack():
    """Unpacks every AAR once; returns [(package, R.txt path, res folder or None)]."""
    libraries = []
    done = os.path.join(target, "aar", ".done")
    for folder, classes in (("aars", "classes"), ("test-aars", "test-aar-classes")):
        for name in sorted(os.listdir(os.path.join(target, folder))):
            aar = os.path.join(target, folder, name)
            out = os.path.join(target, "aar", name[:-4])
            if not os.path.exists(done):
                shutil.rmtree(out, ignore_errors=True)
                with zipfile.ZipFile(aar) as archive:
                    for entry in archive.namelist():
                        if entry.startswith("res/") or entry in ("R.txt", "AndroidManifest.xml"):
                            archive.extract(entry, out)
                unpack_classes(aar, os.path.join(target, classes))
            if folder == "aars":
                manifest = open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8").read()
                package = re.search(r'package="([^"]+)"', manifest).group(1)
                res = os.path.join(out, "res")
                libraries.append((package, os.path.join(out, "R.txt"), res if os.path.isdir(res) else None))
    if not os.path.exists(done):
        macros = {}
        for _, _, res in libraries:
            for path in xml_files(res):
                for m in re.finditer(r'<macro\s+name="([^"]+)">([^<]*)</macro>', read(path)):
                    macros[m.group(1)] = m.group(2).strip()
        for _, _, res in libraries:
            for path in xml_files(res):
                text = read(path)
                fixed = fix(text, macros)
                if fixed != text:
                    with open(path, "w", encoding="utf-8") as f:
                        f.write(fixed)
        open(done, "w").close()
    # Material lists its dependencies' resources too: put it first, then AppCompat, so they win.
    order = {"com.google.android.material": 0, "androidx.appcompat": 1, "androidx.appcompat.resources": 2}
    return sorted(libraries, key=lambda lib: (order.get(lib[0], 3), lib[0]))


def xml_files(res):
    if res:
        for root, _, files in os.walk(res):
            for name in files:
                if name.endswith(".xml"):
                    yield os.path.join(root, name)


def read(path):
    return open(path, encoding="utf-8").read()


def symbols(path):
    """R.txt lines keyed by (type, name)."""
    table = {}
    for line in open(path, encoding="utf-8"):
        parts = line.split(None, 3)
        if len(parts) == 4:
            table[(parts[1], parts[2])] = parts
    return table


def android_ids(kind):
    """Reads android.R's public ids of one type from the android-all jar."""
    out = subprocess.run(["javap", "-constants", "-classpath", android_all, "android.R$" + kind],
                         capture_output=True, text=True, check=True).stdout
    return {m.group(1): int(m.group(2)) for m in re.finditer(r"int (\w+) = (-?\d+);", out)}


def extra_framework(libraries):
    """An apk of package android declaring just the newer ids that the libraries and the manifest use."""
    colors = set()
    for _, _, res in libraries:
        for path in xml_files(res):
            colors.update(re.findall(r"@android:color/(system_\w+)", read(path)))
    attrs, color_ids = android_ids("attr"), android_ids("color")
    folder = os.path.join(target, "android-extra")
    os.makedirs(os.path.join(folder, "res", "values"), exist_ok=True)
    with open(os.path.join(folder, "AndroidManifest.xml"), "w") as f:
        f.write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
    values, public = [], []
    for name in NEW_ATTRS:
        values.append('<attr name="%s" format="reference|float"/>' % name)
        public.append('<public type="attr" name="%s" id="0x%08x"/>' % (name, attrs[name]))
    for name in sorted(colors):
        values.append('<color name="%s">#ff000000</color>' % name)
        public.append('<public type="color" name="%s" id="0x%08x"/>' % (name, color_ids[name]))
    with open(os.path.join(folder, "res", "values", "values.xml"), "w") as f:
        f.write("<resources>\n%s\n%s\n</resources>\n" % ("\n".join(values), "\n".join(public)))
    apk = os.path.join(target, "android-extra.apk")
    aapt(["package", "-f", "-x", "-M", os.path.join(folder, "AndroidManifest.xml"),
          "-S", os.path.join(folder, "res"), "-I", framework, "-F", apk])
    return apk


def aapt(args):
    result = subprocess.run(["aapt"] + args, capture_output=True, text=True)
    # aapt warns about the second framework apk's entry counts; only errors matter.
    noise = ("entry count inconsistent", "Package not found for resource #01", "ResourceType W")
    for line in (result.stdout + result.stderr).splitlines():
        if not any(n in line for n in noise):
            print(line)
    if result.returncode:
        fail("aapt failed")


def compile_resources(libraries, extra):
    # Forward @id references between libraries need every id declared up front.
    ids = set()
    for _, r_txt, _ in libraries:
        ids.update(name for kind, name in symbols(r_txt) if kind == "id")
    folder = os.path.join(target, "aar-ids", "values")
    os.makedirs(folder, exist_ok=True)
    os.makedirs(os.path.join(target, "aapt-r"), exist_ok=True)
    with open(os.path.join(folder, "ids.xml"), "w") as f:
        f.write("<resources>\n%s</resources>\n" % "".join('<item type="id" name="%s"/>\n' % i for i in sorted(ids)))
    args = ["package", "-f", "--auto-add-overlay", "-M", os.path.join(main, "AndroidManifest.xml"),
            "-S", os.path.join(main, "res")]
    for _, _, res in libraries:
        if res:
            args += ["-S", res]
    args += ["-S", os.path.dirname(folder), "-A", os.path.join(main, "assets"), "-I", framework, "-I", extra,
             "-F", os.path.join(target, "resources.apk"), "--output-text-symbols", target,
             "-J", os.path.join(target, "aapt-r")]  # aapt writes R.txt only beside R.java
    aapt(args)
    return symbols(os.path.join(target, "R.txt"))


def library_r(libraries, compiled):
    """Writes the R class of each library package with the compiled ids."""
    out = os.path.join(target, "generated-sources", "r")
    shutil.rmtree(out, ignore_errors=True)
    for package, r_txt, _ in libraries:
        if package == APP or not os.path.getsize(r_txt):
            continue
        kinds = {}
        for (kind, name), own in symbols(r_txt).items():
            # A few names in the libraries' R.txt have no resource in these versions: they keep 0.
            line = compiled.get((kind, name), own)
            java = "int[]" if line[0] == "int[]" else "int"
            value = line[3].strip()
            kinds.setdefault(kind, []).append("        public static final %s %s = %s;\n" % (java, name, value))
        folder = os.path.join(out, *package.split("."))
        os.makedirs(folder, exist_ok=True)
        with open(os.path.join(folder, "R.java"), "w") as f:
            f.write("package %s;\n\npublic final class R {\n" % package)
            for kind in sorted(kinds):
                f.write("    public static final class %s {\n%s    }\n" % (kind, "".join(kinds[kind])))
            f.write("}\n")


def check_app_ids(compiled):
    """Each app resource keeps the id that R.java gives it."""
    source = read(os.path.join(main, "java", *APP.split("."), "R.java"))
    wrong = []
    for block in re.finditer(r"class (\w+) \{(.*?)\n    \}", source, re.S):
        for name, value in re.findall(r"int (\w+) = (\d+);", block.group(2)):
            line = compiled.get((block.group(1), name))
            if line and int(line[3], 16) != int(value):
                wrong.append("R.%s.%s: R.java %s, compiled %s" % (block.group(1), name, hex(int(value)), line[3].strip()))
    if wrong:
        fail("ids differ from R.java (fix src/main/res/values/public.xml):\n" + "\n".join(wrong))


def test_config():
    folder = os.path.join(target, "test-classes", "com", "android", "tools")
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, "test_config.properties"), "w") as f:
        f.write("android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n"
                % (os.path.join(target, "resources.apk"), os.path.join(main, "AndroidManifest.xml"), APP))


libraries = unpack()
compiled = compile_resources(libraries, extra_framework(libraries))
library_r(libraries, compiled)
check_app_ids(compiled)
test_config()
