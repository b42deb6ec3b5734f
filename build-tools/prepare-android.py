#!/usr/bin/env python3
"""generate-sources step of pom.xml (see ../shared/BUILD-NOTES.md).

Unpacks the AARs that maven-dependency-plugin copied to target/aar (classes into target/classes, test-only ones
into target/test-classes), merges the manifests, runs aapt once over the app's and the libraries' resources
(the app's ids pinned by res/values/public.xml, library R classes into target/generated-sources/r) and writes
Robolectric's test_config.properties."""
import glob, os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

APP = 'com.norvaria.express'
ANDROID, TOOLS = '{http://schemas.android.com/apk/res/android}', '{http://schemas.android.com/tools}'
ET.register_namespace('android', ANDROID[1:-1])
os.chdir(os.path.join(os.path.dirname(os.path.abspath(__file__)), '..'))
T = os.path.abspath('target')
GEN, OUT = f'{T}/generated-sources/r', f'{T}/android'

main_aars = {os.path.basename(p) for p in glob.glob(f'{T}/aar/main/*.aar')}
res_dirs, packages, manifests = [], [], []
for aar in sorted(glob.glob(f'{T}/aar/all/*.aar')):
    name = os.path.basename(aar)
    lib = f'{T}/aar/x/{name[:-4]}'
    if not os.path.exists(lib + '.done'):  # unpack once per clean build
        shutil.rmtree(lib, ignore_errors=True)
        with zipfile.ZipFile(aar) as z:
            z.extractall(lib)
        classes = f'{T}/classes' if name in main_aars else f'{T}/test-classes'
        for jar in glob.glob(f'{lib}/classes.jar') + glob.glob(f'{lib}/libs/*.jar'):
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes, [e for e in z.namelist() if not (e == 'META-INF/MANIFEST.MF'
                             or e.endswith('module-info.class') or e.startswith('META-INF/versions/'))])
        # aapt1 rejects <id name=".."/> and knows no android:lStar (API 31; framework-res is API 29)
        for f in glob.glob(f'{lib}/res/values*/*.xml'):
            with open(f, encoding='utf-8') as fh:
                s = fh.read()
            s2 = re.sub(r'<id name="([^"]*)"\s*/>', r'<item type="id" name="\1"/>', s).replace('<attr name="android:lStar"/>', '')
            if s2 != s:
                with open(f, 'w', encoding='utf-8') as fh:
                    fh.write(s2)
        open(lib + '.done', 'w').close()
    if os.path.isdir(f'{lib}/res'):
        res_dirs += ['-S', f'{lib}/res']
    manifests.append(f'{lib}/AndroidManifest.xml')


def load(path):
    with open(path, encoding='utf-8') as fh:
        return ET.fromstring(fh.read().replace('${applicationId}', APP))


# Merged manifest: the app's plus every library's permissions and <application> children; an element already
# there by name (e.g. Firebase's ComponentDiscoveryService) takes the other's meta-data.
app = load('src/main/AndroidManifest.xml')
application = app.find('application')
key = lambda e: (e.tag, e.get(ANDROID + 'name'))
have = {key(e): e for e in list(app) + list(application)}
for path in manifests:
    m = load(path)
    if m.get('package') not in packages + [APP, None]:
        packages.append(m.get('package'))
    lib_app = m.find('application')
    for e in [e for e in m if e.tag in ('uses-permission', 'permission')] + (list(lib_app) if lib_app is not None else []):
        if key(e) not in have:
            have[key(e)] = e
            if e.tag in ('uses-permission', 'permission'):
                app.insert(list(app).index(application), e)
            else:
                application.append(e)
        else:
            old = have[key(e)]
            names = {key(c) for c in old}
            old.extend(c for c in e if c.tag == 'meta-data' and key(c) not in names)
for e in app.iter():
    for a in [a for a in e.attrib if a.startswith(TOOLS)]:
        del e.attrib[a]
os.makedirs(OUT, exist_ok=True)
ET.ElementTree(app).write(f'{OUT}/AndroidManifest.xml', encoding='utf-8', xml_declaration=True)

# One aapt run, so the packaged resources and every R class share ids.
shutil.rmtree(GEN, ignore_errors=True)
os.makedirs(GEN)
subprocess.run(['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
                '-M', f'{OUT}/AndroidManifest.xml', '-S', 'src/main/res', *res_dirs,
                '-I', '/usr/share/android-framework-res/framework-res.apk', '--extra-packages', ':'.join(packages),
                '-J', GEN, '-F', f'{OUT}/resources.ap_'], check=True)

# The committed R.java stays the app's R: check that aapt gave the same ids, then drop aapt's copy.
app_r = f'{GEN}/{APP.replace(".", "/")}/R.java'
with open(app_r) as fh:
    generated = fh.read()
with open(f'src/main/java/{APP.replace(".", "/")}/R.java') as fh:
    pinned = re.findall(r'int (\w+) = (0x[0-9a-f]+);', fh.read())
wrong = [n for n, v in pinned if not re.search(rf'int {n} ?= ?{v};', generated)]
if wrong:
    sys.exit(f'aapt ids differ from R.java for {wrong}: pin them in src/main/res/values/public.xml')
os.remove(app_r)
# Manifest classes are not needed; androidx.core reads both ColorStateListItem_lStar and ColorStateListItem_android_lStar
for r in glob.glob(f'{GEN}/**/*.java', recursive=True):
    if r.endswith('/Manifest.java'):
        os.remove(r)
        continue
    with open(r) as fh:
        s = fh.read()
    with open(r, 'w') as fh:
        fh.write(re.sub(r'(int ColorStateListItem_lStar ?= ?(\d+);)', r'\1 public static final int ColorStateListItem_android_lStar=\2;', s))

os.makedirs(f'{T}/test-classes/com/android/tools', exist_ok=True)
with open(f'{T}/test-classes/com/android/tools/test_config.properties', 'w') as fh:
    fh.write(f'android_resource_apk={OUT}/resources.ap_\nandroid_merged_manifest={OUT}/AndroidManifest.xml\n'
             f'android_custom_package={APP}\n')
