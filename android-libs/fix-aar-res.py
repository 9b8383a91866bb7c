#!/usr/bin/env python3
"""Rewrites the unpacked AARs' res so that Debian's aapt (API 29 framework, aapt1 syntax) reads it.

Only the libraries' copies under target/aar are touched: <id> tags become <item type="id">, @id/ in layouts becomes @+id/, <macro>
values are written in where @macro/ names them, repeated attrs in one declare-styleable are dropped, percent dimens become fractions, a style whose implied parent no library defines gets none,
android:lStar (API 31) is removed (app/r-classes.py puts it back into the R styleable), and res folders for API 30 and later are left out.
"""
import glob, os, re, shutil, sys

aar_root = sys.argv[1]
macros = {}
styles = set()
fractions = set()
for lib in os.listdir(aar_root):
    values = os.path.join(aar_root, lib, "res", "values", "values.xml")
    if os.path.exists(values):
        for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', open(values, encoding="utf-8").read()):
            macros[m.group(1)] = m.group(2).strip()
    for values in glob.glob(os.path.join(aar_root, lib, "res", "values*", "*.xml")):
        fractions.update(re.findall(r'<dimen name="([^"]+)">[\d.]+%</dimen>', open(values, encoding="utf-8").read()))
    for folder in glob.glob(os.path.join(aar_root, lib, "res", "values*", "*.xml")):
        styles.update(re.findall(r'<style name="([^"]+)"', open(folder, encoding="utf-8").read()))


def fix_implied_parent(m):
    name = m.group(1)
    if "." in name and name.rsplit(".", 1)[0] not in styles:
        return m.group(0) + ' parent=""'
    return m.group(0)


def fix_styleables(text):
    def dedupe(block):
        seen = set()
        def keep(m):
            name = m.group(1)
            if name in seen:
                return ""
            seen.add(name)
            return m.group(0)
        body = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', block.group(0))
        return re.sub(r'\s*<attr name="([^"]+)"[^>]*/>', keep, body)
    return re.sub(r'<declare-styleable.*?</declare-styleable>', dedupe, text, flags=re.S)


for lib in os.listdir(aar_root):
    res = os.path.join(aar_root, lib, "res")
    if not os.path.isdir(res):
        continue
    for folder in os.listdir(res):
        if re.search(r"-v(3\d|[4-9]\d)\b", folder):
            shutil.rmtree(os.path.join(res, folder))
    for dirpath, _, files in os.walk(res):
        for name in files:
            if not name.endswith(".xml"):
                continue
            path = os.path.join(dirpath, name)
            text = open(path, encoding="utf-8").read()
            new = re.sub(r'\s*android:lStar="[^"]*"', "", text)
            new = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", new)
            new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', new)
            if os.path.basename(dirpath).startswith("layout"):
                new = new.replace('"@id/', '"@+id/')
            new = re.sub(r'<macro name="[^"]+">[^<]*</macro>', "", new)
            for _ in range(3):
                new = re.sub(r'@macro/([\w.]+)', lambda m: macros.get(m.group(1), m.group(0)), new)
            new = fix_styleables(new)
            new = re.sub(r'<dimen name="([^"]+)">([\d.]+%)</dimen>', r'<fraction name="\1">\2</fraction>', new)
            new = re.sub(r'@dimen/([\w.]+)', lambda m: "@fraction/" + m.group(1) if m.group(1) in fractions else m.group(0), new)
            new = re.sub(r'<style name="([^"]+)"(?![^>]*parent=)', fix_implied_parent, new)
            if new != text:
                open(path, "w", encoding="utf-8").write(new)
