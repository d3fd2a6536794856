#!/usr/bin/env python3
"""Android resource step of the Maven build (run by exec-maven-plugin in generate-sources).

Maven knows nothing of AARs, so this script does what the Android Gradle plugin would:
- unpacks each AAR's classes.jar (and libs/*.jar) into target/classes, or target/test-classes
  for AARs only the tests use, so they are on every class path;
- links src/main/res with the AARs' resources through Debian's aapt (v1, against the API 29
  framework-res.apk), after rewriting the few newer resource forms aapt v1 cannot read;
- writes the app's R and one R class per library package, with the merged ids, into
  target/generated-sources/r, and the linked resources into target/resources.ap_.
"""
import glob, os, re, shutil, subprocess, zipfile

TARGET = "target"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
GEN = os.path.join(TARGET, "generated-sources", "r")
MAX_API = 29


def unpack_classes(aar, out):
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                jar = os.path.join(TARGET, "tmp.jar")
                with open(jar, "wb") as f:
                    f.write(z.read(name))
                with zipfile.ZipFile(jar) as j:
                    for entry in j.namelist():
                        if not entry.endswith("/") and entry != "META-INF/MANIFEST.MF":
                            j.extract(entry, out)
                os.remove(jar)


def macros(res):
    found = {}
    for path in glob.glob(os.path.join(res, "values*", "*.xml")):
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(path, encoding="utf-8").read()):
            found[name] = value.strip()
    return found


def rewrite(res):
    """Rewrites an unpacked AAR res folder in place into forms aapt v1 accepts."""
    for folder in glob.glob(os.path.join(res, "*")):
        api = re.search(r"-v(\d+)$", os.path.basename(folder))
        if api and int(api.group(1)) > MAX_API:
            shutil.rmtree(folder)
    inline = macros(res)
    fractions = set()
    for path in glob.glob(os.path.join(res, "values*", "*.xml")):
        fractions.update(re.findall(r'<dimen name="([^"]+)">-?[\d.]+%p?</dimen>', open(path, encoding="utf-8").read()))
    for path in glob.glob(os.path.join(res, "*", "*.xml")):
        text = open(path, encoding="utf-8").read()
        values = os.path.basename(os.path.dirname(path)).startswith("values")
        new = re.sub(r"<macro [^>]*>[^<]*</macro>", "", text)
        for name, value in inline.items():
            new = new.replace("@macro/" + name, value)
        for name in fractions:
            new = re.sub(r"@dimen/%s\b" % re.escape(name), "@fraction/" + name, new)
        new = re.sub(r'android:lStar="[^"]*"', "", new)
        new = re.sub(r'<attr name="android:lStar"\s*/>', "", new)
        new = re.sub(r'<attr [^>]*name="android:[^>]*>',
                     lambda tag: re.sub(r'\s+format="[^"]*"', "", tag.group(0)), new)
        if values:
            new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', new)
            new = re.sub(r'<id name="([^"]+)">[^<]*</id>', r'<item type="id" name="\1"/>', new)
            new = re.sub(r'<dimen name="([^"]+)">(-?[\d.]+%p?)</dimen>', r'<item name="\1" type="fraction">\2</item>', new)
        else:
            new = re.sub(r'"@id/', '"@+id/', new)
        if new != text:
            open(path, "w", encoding="utf-8").write(new)


def read_symbols(path):
    """R.txt lines as {(type, name): (java type, value)}."""
    symbols = {}
    for line in open(path, encoding="utf-8"):
        parts = line.strip().split(" ", 3)
        if len(parts) == 4:
            symbols[(parts[1], parts[2])] = (parts[0], parts[3])
    return symbols


def write_r(package, wanted, merged):
    lines = ["package %s;" % package, "", "public final class R {"]
    by_type = {}
    for (kind, name), _ in wanted.items():
        value = merged.get((kind, name))
        if value is None and kind == "styleable":
            # An index dropped with its android: attribute (android:lStar) points at the
            # app attribute of the same name.
            alias = re.sub(r"_android_", "_", name)
            value = merged.get((kind, alias))
        if value is not None:
            by_type.setdefault(kind, []).append((name, value))
    for kind in sorted(by_type):
        lines.append("  public static final class %s {" % kind)
        for name, (java, value) in sorted(by_type[kind]):
            if java == "int[]":
                value = "new int[] " + value
            lines.append("    public static %s %s = %s;" % (java, name, value))
        lines.append("  }")
    lines.append("}")
    out = os.path.join(GEN, *package.split("."), "R.java")
    os.makedirs(os.path.dirname(out), exist_ok=True)
    open(out, "w", encoding="utf-8").write("\n".join(lines) + "\n")


def main():
    main_aars = sorted(glob.glob(os.path.join(TARGET, "aars", "main", "*.aar")))
    main_names = {os.path.basename(a) for a in main_aars}
    for aar in sorted(glob.glob(os.path.join(TARGET, "aars", "test", "*.aar"))):
        if os.path.basename(aar) not in main_names:
            unpack_classes(aar, os.path.join(TARGET, "test-classes"))

    unpacked = os.path.join(TARGET, "aar-res")
    shutil.rmtree(unpacked, ignore_errors=True)
    shutil.rmtree(GEN, ignore_errors=True)
    os.makedirs(GEN)
    libraries = []
    for aar in main_aars:
        unpack_classes(aar, os.path.join(TARGET, "classes"))
        folder = os.path.join(unpacked, os.path.basename(aar)[:-4])
        with zipfile.ZipFile(aar) as z:
            for name in z.namelist():
                if name.startswith("res/") or name in ("R.txt", "AndroidManifest.xml"):
                    z.extract(name, folder)
        manifest = open(os.path.join(folder, "AndroidManifest.xml"), encoding="utf-8").read()
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        if os.path.isdir(os.path.join(folder, "res")):
            rewrite(os.path.join(folder, "res"))
        libraries.append((package, folder))

    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
               "-M", os.path.join("src", "main", "AndroidManifest.xml"), "-I", FRAMEWORK,
               "-J", GEN, "-F", os.path.join(TARGET, "resources.ap_"),
               "--output-text-symbols", TARGET, "-S", os.path.join("src", "main", "res")]
    for _, folder in libraries:
        if os.path.isdir(os.path.join(folder, "res")):
            command += ["-S", os.path.join(folder, "res")]
    subprocess.run(command, check=True)

    merged = read_symbols(os.path.join(TARGET, "R.txt"))
    for package, folder in libraries:
        symbols = os.path.join(folder, "R.txt")
        if os.path.isfile(symbols) and os.path.getsize(symbols) and package != "com.evnoria.friend":
            write_r(package, read_symbols(symbols), merged)


if __name__ == "__main__":
    main()
