#!/usr/bin/env python3
"""Builds R.java (TARGET/generated-sources/r) and the binary resources (TARGET/resources.ap_) of the
app and of every library in android-libs with Debian's aapt, against API 29's framework."""
import glob
import os
import re
import subprocess
import sys

target = sys.argv[1]
libs = sorted(glob.glob('android-libs/target/aar/*/'))
packages = []
for lib in libs:
    with open(os.path.join(lib, 'AndroidManifest.xml'), encoding='utf-8') as f:
        packages.append(re.search(r'package="([^"]+)"', f.read()).group(1))
r_dir = os.path.join(target, 'generated-sources', 'r')
os.makedirs(r_dir, exist_ok=True)
command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id',
           '-M', 'src/main/AndroidManifest.xml', '-S', 'src/main/res']
for lib in libs:
    if os.path.isdir(os.path.join(lib, 'res')):
        command += ['-S', os.path.join(lib, 'res')]
command += ['-I', '/usr/share/android-framework-res/framework-res.apk', '-J', r_dir,
            '-F', os.path.join(target, 'resources.ap_'), '--extra-packages', ':'.join(packages)]
subprocess.run(command, check=True)
# androidx.core reads ColorStateListItem_android_lStar, which API 29 lacks: it takes lStar's index.
for r_java in glob.glob(os.path.join(r_dir, '**', 'R.java'), recursive=True):
    with open(r_java, encoding='utf-8') as f:
        text = f.read()
    text = re.sub(r'(public static int ColorStateListItem_lStar = (\d+);)',
                  r'\1\n        public static int ColorStateListItem_android_lStar = \2;', text)
    with open(r_java, 'w', encoding='utf-8') as f:
        f.write(text)
