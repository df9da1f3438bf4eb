#!/usr/bin/env python3
"""Puts the AARs' classes on the class paths and makes R and the resource apk with aapt.

Run by Maven at generate-sources:  build-resources.py BASEDIR FRAMEWORK_RES_APK
"""
import os
import re
import subprocess
import sys
import zipfile

base, framework = sys.argv[1], sys.argv[2]
target = os.path.join(base, "target")
manifest = os.path.join(base, "src", "main", "AndroidManifest.xml")
assets = os.path.join(base, "src", "main", "assets")


def unpack_aars(folder, classes, res_root):
    """Unzips each AAR's jars (classes, service files) into classes; returns its res folders and packages."""
    res_dirs, packages = [], []
    if not os.path.isdir(folder):
        return res_dirs, packages
    for name in sorted(os.listdir(folder)):
        if not name.endswith(".aar"):
            continue
        with zipfile.ZipFile(os.path.join(folder, name)) as aar:
            for entry in aar.namelist():
                if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                    jar_path = os.path.join(target, "jar.tmp")
                    with open(jar_path, "wb") as out:
                        out.write(aar.read(entry))
                    with zipfile.ZipFile(jar_path) as jar:
                        for member in jar.namelist():
                            if member.endswith(".class") or member.startswith("META-INF/services/"):
                                jar.extract(member, classes)
                    os.remove(jar_path)
            res = [e for e in aar.namelist() if e.startswith("res/") and not e.endswith("/")]
            if res_root and res:
                dest = os.path.join(res_root, name[:-4])
                for entry in res:
                    aar.extract(entry, dest)
                res_dirs.append(os.path.join(dest, "res"))
            if res_root and "AndroidManifest.xml" in aar.namelist():
                text = aar.read("AndroidManifest.xml").decode("utf-8")
                found = re.search(r'package="([^"]+)"', text)
                if found and found.group(1) not in packages:
                    packages.append(found.group(1))
    return res_dirs, packages


res_dirs, packages = unpack_aars(os.path.join(target, "aars"), os.path.join(target, "classes"),
                                 os.path.join(target, "aar-res"))
unpack_aars(os.path.join(target, "test-aars"), os.path.join(target, "test-classes"), None)

r_dir = os.path.join(target, "generated-sources", "r")
os.makedirs(r_dir, exist_ok=True)
apk = os.path.join(target, "resources.ap_")
command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest,
           "-S", os.path.join(base, "src", "main", "res")]
for res in res_dirs:
    command += ["-S", res]
if packages:
    command += ["--extra-packages", ":".join(packages)]
if os.path.isdir(assets):
    command += ["-A", assets]
command += ["-I", framework, "-J", r_dir, "-F", apk]
subprocess.run(command, check=True)

config_dir = os.path.join(target, "test-classes", "com", "android", "tools")
os.makedirs(config_dir, exist_ok=True)
with open(os.path.join(config_dir, "test_config.properties"), "w") as out:
    out.write("android_resource_apk=%s\n" % apk)
    out.write("android_merged_manifest=%s\n" % manifest)
    out.write("android_custom_package=com.mobile.bizo.tattoolibrary\n")
    if os.path.isdir(assets):
        out.write("android_merged_assets=%s\n" % assets)
