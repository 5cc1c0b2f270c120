#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): puts the AAR libraries' classes on the class paths, compiles the
Android resources with Debian's aapt1 and writes the R classes of the libraries, plus Robolectric's test config.
Usage: prepare_android.py <project dir>"""
import glob, os, re, shutil, subprocess, sys, zipfile

root = os.path.abspath(sys.argv[1])
target = os.path.join(root, 'target')
framework = '/usr/share/android-framework-res/framework-res.apk'
own_packages = {'com.lanrelin.plus', 'com.google.accompanist.drawablepainter'}  # their R.java are committed


def unpack_classes(aar, dest):
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == 'classes.jar' or (name.startswith('libs/') and name.endswith('.jar')):
                jar = os.path.join(target, 'tmp.jar')
                with open(jar, 'wb') as f:
                    f.write(z.read(name))
                with zipfile.ZipFile(jar) as j:
                    j.extractall(dest)
                os.remove(jar)


def extract_res(aar, dest):
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name.startswith('res/') or name in ('AndroidManifest.xml', 'R.txt'):
                z.extract(name, dest)
    for xml in glob.glob(os.path.join(dest, 'res', 'values*', '*.xml')):
        text = open(xml, encoding='utf-8').read()
        fixed = re.sub(r'<id name=', '<item type="id" name=', text)
        fixed = re.sub(r'(<item type="id" name="[^"]*")\s*/>', r'\1/>', fixed)
        fixed = re.sub(r'\s*<attr name="android:lStar"\s*/>', '', fixed)
        if fixed != text:
            open(xml, 'w', encoding='utf-8').write(fixed)


def package_of(manifest):
    return re.search(r'package="([^"]+)"', open(manifest, encoding='utf-8').read()).group(1)


stamp = os.path.join(target, 'classes', '.aars-unpacked')
if not os.path.exists(stamp):
    for scope, dest in (('main', 'classes'), ('test', 'test-classes')):
        for aar in sorted(glob.glob(os.path.join(target, 'aars', scope, '*.aar'))):
            unpack_classes(aar, os.path.join(target, dest))
    open(stamp, 'w').close()

libs = os.path.join(target, 'aar-res')
shutil.rmtree(libs, ignore_errors=True)
res_dirs, packages, symbols = [], [], {}
for aar in sorted(glob.glob(os.path.join(target, 'aars', 'main', '*.aar'))):
    dest = os.path.join(libs, os.path.basename(aar)[:-4])
    extract_res(aar, dest)
    if os.path.isdir(os.path.join(dest, 'res')):
        res_dirs.append(os.path.join(dest, 'res'))
    rtxt = os.path.join(dest, 'R.txt')
    if os.path.exists(rtxt) and os.path.getsize(rtxt) > 0:
        pkg = package_of(os.path.join(dest, 'AndroidManifest.xml'))
        if pkg not in own_packages and pkg not in packages:
            packages.append(pkg)
        symbols.setdefault(pkg, []).extend(open(rtxt, encoding='utf-8').read().splitlines())

gen = os.path.join(target, 'generated-sources', 'r')
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id', '--no-version-vectors',
       '-M', os.path.join(root, 'src', 'main', 'AndroidManifest.xml'), '-I', framework,
       '-S', os.path.join(root, 'src', 'main', 'res')]
for d in res_dirs:
    cmd += ['-S', d]
cmd += ['-J', gen, '--extra-packages', ':'.join(packages), '-F', os.path.join(target, 'resources.ap_')]
subprocess.run(cmd, check=True)
for pkg in own_packages:
    r = os.path.join(gen, *pkg.split('.'), 'R.java')
    if os.path.exists(r):
        os.remove(r)

# Symbols a library's R.txt lists but no resource defines (and android:lStar, absent from the API 29 framework):
# give them a field so that the library's code finds one.
for pkg, lines in symbols.items():
    path = os.path.join(gen, *pkg.split('.'), 'R.java')
    if not os.path.exists(path):
        continue
    text = open(path, encoding='utf-8').read()
    have = {m.group(1): set(re.findall(r'public static (?:final )?int(?:\[\])? (\w+)', m.group(2)))
            for m in re.finditer(r'public static final class (\w+) \{(.*?)\n    \}', text, re.S)}
    for line in lines:
        parts = line.split(' ', 3)
        if len(parts) < 4 or parts[2] in have.get(parts[1], ()):
            continue
        kind, rtype, name = parts[:3]
        if kind == 'int[]':
            field = 'public static int[] %s = new int[] {};' % name
        else:
            index = re.search(r'\b%s = (\d+);' % re.escape(name.replace('_android_lStar', '_lStar')), text)
            field = 'public static int %s = %s;' % (name, index.group(1) if name.endswith('_android_lStar') and index else '0')
        head = 'public static final class %s {\n' % rtype
        if head not in text:
            text = text.rstrip()[:-1] + '    ' + head + '    }\n}\n'
        text = text.replace(head, head + '        ' + field + '\n', 1)
        have.setdefault(rtype, set()).add(name)
    open(path, 'w', encoding='utf-8').write(text)

config = os.path.join(target, 'test-classes', 'com', 'android', 'tools')
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, 'test_config.properties'), 'w') as f:
    f.write('android_merged_manifest=%s\n' % os.path.join(root, 'src', 'main', 'AndroidManifest.xml'))
    f.write('android_resource_apk=%s\n' % os.path.join(target, 'resources.ap_'))
    f.write('android_custom_package=com.lanrelin.plus\n')
