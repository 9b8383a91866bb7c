#!/usr/bin/env python3
"""Writes the R class of every other package from the app's R.java that aapt made.

The app's own second package (com.garvenix.orgs) and the library packages that the code names get a
full copy; every other library package gets an R whose nested classes extend the app's, so that
their static fields resolve to the same ids without compiling the whole table once per library.
"""
import os, re, sys

rdir, packages = sys.argv[1], sys.argv[2:]
app_r = os.path.join(rdir, "com", "garvenix", "orgss", "R.java")
text = open(app_r, encoding="utf-8").read()
text = text.replace("public static final class ", "public static class ")


def put_back_framework_attr(text, styleable, attr, attr_id):
    """Puts a framework attribute that android-libs/fix-aar-res.py strips for aapt's API 29 framework
    back into a styleable, where the libraries' compiled code reads its index."""
    m = re.search(r"public static final int\[\] %s = \{([^}]*)\};" % styleable, text)
    if not m or ("int %s_android_%s " % (styleable, attr)) in text:
        return text
    ids = [int(x, 16) for x in re.findall(r"0x[0-9a-fA-F]+", m.group(1))]
    pos = sum(1 for i in ids if i < attr_id)
    ids.insert(pos, attr_id)
    text = re.sub(r"(public static final int %s_\w+ = )(\d+);" % styleable,
                  lambda f: f.group(1) + str(int(f.group(2)) + (int(f.group(2)) >= pos)) + ";", text)
    array = "public static final int[] %s = {\n            %s\n        };" % (
        styleable, ", ".join("0x%08x" % i for i in ids))
    field = "\n        public static final int %s_android_%s = %d;" % (styleable, attr, pos)
    return text[:m.start()] + array + field + text[m.end():]


# android:lStar (API 31): androidx.core reads R.styleable.ColorStateListItem_android_lStar whenever it
# inflates a colour state list.
text = put_back_framework_attr(text, "ColorStateListItem", "lStar", 0x01010647)
open(app_r, "w", encoding="utf-8").write(text)
kinds = re.findall(r"public static class (\w+) \{", text)
full_copy = {"com.garvenix.orgs", "com.google.android.material"}

for pkg in packages:
    if pkg == "com.garvenix.orgss":
        continue
    path = os.path.join(rdir, *pkg.split("."), "R.java")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    if pkg in full_copy:
        body = text.replace("package com.garvenix.orgss;", f"package {pkg};", 1)
    else:
        nested = "".join(f"    public static class {k} extends com.garvenix.orgss.R.{k} {{}}\n" for k in kinds)
        body = f"package {pkg};\n\npublic final class R {{\n{nested}}}\n"
    open(path, "w", encoding="utf-8").write(body)
