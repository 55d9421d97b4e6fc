#!/usr/bin/env python3
"""Android steps of the Maven build (see pom.xml), run from the project's root.

prepare FRAMEWORK_RES [LEAVE_OUT...]
    Mirrors src/main/java into target/main-src (less the paths left out), unpacks the classes of
    every AAR into target/classes (test-only AARs into target/test-classes), merges all AAR res/
    folders and src/main/res into one folder, links it with aapt into R.java and an .ap_, and
    writes the test_config.properties that Robolectric reads.
after-kapt
    Drops Room's generated TechnicianDatabase_Impl.java and puts the project's own one (kept out of
    the mirror while kapt runs, else kapt's javac sees the class twice) into target/main-src.
"""
import os
import shutil
import subprocess
import sys
import zipfile
import xml.etree.ElementTree as ET

TARGET = 'target'
OWN_IMPL = 'ru/obterel/technicianmobile/database/TechnicianDatabase_Impl.java'
ANDROID = 'http://schemas.android.com/apk/res/android'
for prefix, uri in [('android', ANDROID), ('tools', 'http://schemas.android.com/tools'),
                    ('app', 'http://schemas.android.com/apk/res-auto'),
                    ('xliff', 'urn:oasis:names:tc:xliff:document:1.2')]:
    ET.register_namespace(prefix, uri)


def mirror_sources(leave_out):
    source, mirror = 'src/main/java', os.path.join(TARGET, 'main-src')
    shutil.rmtree(mirror, ignore_errors=True)
    for folder, _, files in os.walk(source):
        for name in files:
            relative = os.path.relpath(os.path.join(folder, name), source)
            if relative == OWN_IMPL or any(relative == item or relative.startswith(item.rstrip('/') + '/')
                                           for item in leave_out):
                continue
            os.makedirs(os.path.join(mirror, os.path.dirname(relative)), exist_ok=True)
            shutil.copy2(os.path.join(source, relative), os.path.join(mirror, relative))


def unpack_jar(data, into):
    with zipfile.ZipFile(data) as jar:
        for entry in jar.namelist():
            # Kotlin finds top-level functions (closestKodein, ...) through META-INF/*.kotlin_module.
            if entry.endswith('/') or entry.startswith('META-INF/') and not entry.endswith('.kotlin_module'):
                continue
            path = os.path.join(into, entry)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with open(path, 'wb') as out:
                out.write(jar.read(entry))


def unpack_aars():
    main = sorted(os.listdir(os.path.join(TARGET, 'aar/main')))
    test_folder = os.path.join(TARGET, 'aar/test')
    test = sorted(set(os.listdir(test_folder)) - set(main)) if os.path.isdir(test_folder) else []
    res_folders, packages = [], []
    for names, folder, into in [(main, 'aar/main', 'classes'), (test, 'aar/test', 'test-classes')]:
        for name in names:
            path = os.path.join(TARGET, folder, name)
            unpacked = os.path.join(TARGET, 'aar/unpacked', name[:-4])
            shutil.rmtree(unpacked, ignore_errors=True)
            with zipfile.ZipFile(path) as aar:
                aar.extractall(unpacked)
            libs = os.path.join(unpacked, 'libs')
            jars = ['classes.jar'] + (['libs/' + j for j in sorted(os.listdir(libs)) if j.endswith('.jar')]
                                      if os.path.isdir(libs) else [])
            for jar in jars:
                if os.path.isfile(os.path.join(unpacked, jar)):
                    unpack_jar(os.path.join(unpacked, jar), os.path.join(TARGET, into))
            if into == 'classes':
                manifest = ET.parse(os.path.join(unpacked, 'AndroidManifest.xml')).getroot()
                packages.append(manifest.get('package'))
                if os.path.isdir(os.path.join(unpacked, 'res')):
                    res_folders.append(os.path.join(unpacked, 'res'))
    return res_folders, packages


def resource_key(element):
    kind = element.tag
    if kind == 'item' and element.get('type'):
        kind = element.get('type')
    return kind, element.get('name')


def merge_resources(res_folders, merged):
    shutil.rmtree(merged, ignore_errors=True)
    values = {}  # qualifier folder -> {(kind, name): element}
    attrs = {}  # attr name -> definition with its format
    for res in res_folders:
        for folder in sorted(os.listdir(res)):
            for name in sorted(os.listdir(os.path.join(res, folder))):
                path = os.path.join(res, folder, name)
                if not folder.startswith('values'):
                    os.makedirs(os.path.join(merged, folder), exist_ok=True)
                    shutil.copy2(path, os.path.join(merged, folder, name))
                    continue
                table = values.setdefault(folder, {})
                for element in ET.parse(path).getroot():
                    if not isinstance(element.tag, str) or element.tag in ('eat-comment', 'skip'):
                        continue
                    if element.tag == 'attr':
                        define_attr(attrs, element)
                        continue
                    key = resource_key(element)
                    if element.tag == 'declare-styleable' and key in table:
                        known = {child.get('name') for child in table[key]}
                        for child in element:
                            if child.get('name') not in known:
                                table[key].append(child)
                        continue
                    table[key] = element
    for folder, table in values.items():
        root = ET.Element('resources')
        for (kind, _), element in table.items():
            if kind == 'declare-styleable':
                element[:] = [child for child in element if child.tag == 'attr']
                for child in element:
                    define_attr(attrs, child)
                    for key in list(child.attrib):
                        if key != 'name':
                            del child.attrib[key]
                    child[:] = []
            root.append(element)
        if folder == 'values':
            for name, element in attrs.items():
                if not name.startswith('android:'):
                    root.append(element)
        os.makedirs(os.path.join(merged, folder), exist_ok=True)
        ET.ElementTree(root).write(os.path.join(merged, folder, 'values.xml'), encoding='utf-8',
                                   xml_declaration=True)


def define_attr(attrs, element):
    name = element.get('name')
    if name is None or name.startswith('android:'):
        return
    defines = element.get('format') or len(element)
    if name not in attrs or (defines and not (attrs[name].get('format') or len(attrs[name]))):
        copy = ET.Element('attr', dict(element.attrib))
        copy.extend(list(element))
        attrs[name] = copy


def prepare(framework_res, leave_out):
    mirror_sources(leave_out)
    res_folders, packages = unpack_aars()
    if os.path.isdir('src/main/res'):
        res_folders.append('src/main/res')
    merged = os.path.join(TARGET, 'merged-res')
    merge_resources(res_folders, merged)
    r_folder = os.path.join(TARGET, 'generated-sources/r')
    os.makedirs(r_folder, exist_ok=True)
    assets = 'src/main/assets' if os.path.isdir('src/main/assets') else os.path.join(TARGET, 'assets')
    os.makedirs(assets, exist_ok=True)
    apk = os.path.join(TARGET, 'resources.ap_')
    subprocess.run(['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
                    '-M', 'src/main/AndroidManifest.xml', '-S', merged, '-A', assets, '-I', framework_res,
                    '-J', r_folder, '-F', apk,
                    '--extra-packages', ':'.join(sorted(set(packages)))], check=True)
    config = os.path.join(TARGET, 'test-classes/com/android/tools/test_config.properties')
    os.makedirs(os.path.dirname(config), exist_ok=True)
    with open(config, 'w') as out:
        out.write('android_merged_manifest=%s\n' % os.path.abspath('src/main/AndroidManifest.xml'))
        out.write('android_resource_apk=%s\n' % os.path.abspath(apk))
        out.write('android_merged_assets=%s\n' % os.path.abspath(assets))
        out.write('android_custom_package=ru.obterel.technicianmobile\n')


def after_kapt():
    generated = os.path.join(TARGET, 'generated-sources/kapt/compile', OWN_IMPL)
    if os.path.exists(generated):
        os.remove(generated)
    mirrored = os.path.join(TARGET, 'main-src', OWN_IMPL)
    if os.path.exists(os.path.join(os.path.dirname(mirrored), 'TechnicianDatabase.kt')):
        shutil.copy2(os.path.join('src/main/java', OWN_IMPL), mirrored)


if __name__ == '__main__':
    if sys.argv[1] == 'prepare':
        prepare(sys.argv[2], ' '.join(sys.argv[3:]).split())
    elif sys.argv[1] == 'after-kapt':
        after_kapt()
