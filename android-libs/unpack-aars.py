#!/usr/bin/env python3
"""Turns each AAR in TARGET/aars into classes (TARGET/classes) and a copy of its resources and manifest
(TARGET/aar/NAME) rewritten so that Debian's aapt 1 takes them."""
import os
import re
import shutil
import sys
import zipfile

target = sys.argv[1]
classes = os.path.join(target, 'classes')
os.makedirs(classes, exist_ok=True)
for aar in sorted(os.listdir(os.path.join(target, 'aars'))):
    name = aar[:-len('.aar')]
    out = os.path.join(target, 'aar', name)
    shutil.rmtree(out, ignore_errors=True)
    with zipfile.ZipFile(os.path.join(target, 'aars', aar)) as z:
        for entry in z.namelist():
            if entry == 'AndroidManifest.xml' or entry.startswith('res/'):
                z.extract(entry, out)
        if 'classes.jar' in z.namelist():
            z.extract('classes.jar', out)
            with zipfile.ZipFile(os.path.join(out, 'classes.jar')) as jar:
                jar.extractall(classes, [e for e in jar.namelist() if not e.endswith('module-info.class')])
    res = os.path.join(out, 'res')
    if not os.path.isdir(res):
        continue
    for folder in os.listdir(res):
        for file in os.listdir(os.path.join(res, folder)):
            path = os.path.join(res, folder, file)
            if not file.endswith('.xml'):
                continue
            with open(path, encoding='utf-8') as f:
                text = f.read()
            if folder.startswith('values'):
                text = re.sub(r'<id name="([^"]*)"\s*/>', r'<item type="id" name="\1"/>', text)
                text = re.sub(r'(<attr [^>]*name="android:[^"]*")\s+format="[^"]*"', r'\1', text)
                text = re.sub(r'(<attr )format="[^"]*"\s+(name="android:[^"]*")', r'\1\2', text)
                # API 29's framework has no android:lStar; R.java gets its index from the app's script.
                text = re.sub(r'\s*<attr name="android:lStar"\s*/>', '', text)
            elif folder.startswith('layout'):
                text = text.replace('"@id/', '"@+id/')
            with open(path, 'w', encoding='utf-8') as f:
                f.write(text)
