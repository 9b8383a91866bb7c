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
# The libraries read android:lStar's styleable index, which aapt (API 29) knows as the plain lStar attr.
text = re.sub(r"(public static final int (\w+)_lStar\s*=\s*(\w+);)", r"\1\n        public static final int \2_android_lStar = \3;", text)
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
