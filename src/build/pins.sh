#!/usr/bin/env bash
# Writes src/main/res/values/public.xml: every resource that res/ defines, pinned to the id the committed R.java gives it,
# and every id a layout makes declared in values so that it can be pinned. Run it after adding or removing a resource.
set -eu
cd "$(dirname "$0")/../.."
tmp=$(mktemp -d); trap 'rm -rf "$tmp"' EXIT
cp -r src/main/res "$tmp/res"; rm -f "$tmp/res/values/public.xml"
aapt package -f -M src/main/AndroidManifest.xml -S "$tmp/res" -I /usr/share/android-framework-res/framework-res.apk -J "$tmp" >/dev/null
python3 - "$(find "$tmp" -name R.java | head -1)" src/main/java/com/galnovio/freshface/R.java > "$tmp/public.xml" <<'PY'
import re, sys
def parse(path):
    out, cls = {}, None
    for line in open(path):
        m = re.match(r'\s*public static final class (\w+)', line)
        if m: cls = m.group(1); continue
        m = re.match(r'\s*public static final int (\w+)=(0x[0-9a-f]+);', line)
        if m and cls != 'styleable': out[(cls, m.group(1))] = m.group(2)
    return out
made, committed = parse(sys.argv[1]), parse(sys.argv[2])
missing = [k for k in made if k not in committed]
if missing:
    sys.stderr.write("defined in res/ but not in R.java: %s\n" % missing); sys.exit(1)
print('<?xml version="1.0" encoding="utf-8"?>\n<!-- Written by src/build/pins.sh: each resource pinned to its id in R.java. -->\n<resources>')
for (t, n) in sorted(made):
    if t == 'id': print('    <item type="id" name="%s"/>' % n)
import glob
# R.java writes a style's dots as underscores: pin the style under the name res/ gives it
dotted = {m.replace('.', '_'): m for f in glob.glob('src/main/res/values*/*.xml') for m in re.findall(r'<style\s+name="([^"]+)"', open(f).read())}
for (t, n) in sorted(made):
    print('    <public type="%s" name="%s" id="%s"/>' % (t, dotted.get(n, n) if t == 'style' else n, committed[(t, n)]))
print('</resources>')
PY
cp "$tmp/public.xml" src/main/res/values/public.xml
