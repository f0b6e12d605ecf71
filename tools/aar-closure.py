#!/usr/bin/env python3
"""Compute a Gradle-like flat dependency closure (highest version wins) for Android
libraries whose POMs may lack <type>aar</type>.  POMs are read from ~/.m2 or fetched
with `mvn dependency:get`.  Prints one line per artifact: group:artifact:version:packaging.
Usage: aar-closure.py g:a:v [g:a:v ...] [--pin g:a:v ...] [--skip g:a]"""
import os, re, subprocess, sys, xml.etree.ElementTree as ET

M2 = os.path.expanduser("~/.m2/repository")
NS = {"m": "http://maven.apache.org/POM/4.0.0"}

def pom_path(g, a, v):
    return f"{g.replace('.', '/')}/{a}/{v}/{a}-{v}.pom"

def load_pom(g, a, v):
    local = os.path.join(M2, pom_path(g, a, v))
    if not os.path.exists(local):  # fetch it with Maven itself (the ordinary client)
        subprocess.run(["mvn", "-q", "dependency:get", "-Dtransitive=false", f"-Dartifact={g}:{a}:{v}:pom"],
                       stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL, cwd="/tmp")
    if not os.path.exists(local):
        raise FileNotFoundError(f"{g}:{a}:{v}")
    return open(local, "rb").read()

def txt(el, tag):
    x = el.find(f"m:{tag}", NS)
    return x.text.strip() if x is not None and x.text else None

def vkey(v):
    parts = re.split(r"[.\-]", v)
    out = []
    for p in parts:
        if p.isdigit():
            out.append((2, int(p), ""))
        else:  # pre-release qualifiers sort below release
            out.append((0 if p.lower().startswith(("alpha", "beta", "rc")) else 1, 0, p))
    out.append((1, 0, ""))
    return out

MISSING = set()

def parse(g, a, v):
    try:
        root = ET.fromstring(load_pom(g, a, v))
    except FileNotFoundError:
        MISSING.add(f"{g}:{a}:{v}")
        return "MISSING", []
    props = {"project.version": v, "version": v}
    p = root.find("m:properties", NS)
    if p is not None:
        for c in p:
            props[c.tag.split("}")[1]] = (c.text or "").strip()
    def sub(s):
        return re.sub(r"\$\{([^}]+)\}", lambda m: props.get(m.group(1), m.group(0)), s) if s else s
    packaging = txt(root, "packaging") or "jar"
    deps = []
    ds = root.find("m:dependencies", NS)
    if ds is not None:
        for d in ds.findall("m:dependency", NS):
            scope = txt(d, "scope") or "compile"
            if scope not in ("compile", "runtime") or (txt(d, "optional") == "true"):
                continue
            dv = sub(txt(d, "version"))
            if dv is None:
                continue
            dv = dv.strip("[]")  # [1.2.3] style exact ranges
            deps.append((sub(txt(d, "groupId")), sub(txt(d, "artifactId")), dv))
    return packaging, deps

def main(argv):
    roots, pins, skips, mode = [], {}, set(), "root"
    for x in argv:
        if x in ("--pin", "--skip"):
            mode = x; continue
        if mode == "--pin":
            g, a, v = x.split(":"); pins[(g, a)] = v
        elif mode == "--skip":
            skips.add(tuple(x.split(":")))
        else:
            roots.append(tuple(x.split(":")))
    best, seen, queue = {}, set(), list(roots)
    while queue:
        g, a, v = queue.pop()
        if (g, a) in skips:
            continue
        if (g, a) in pins:
            v = pins[(g, a)]
        if (g, a, v) in seen:
            continue
        seen.add((g, a, v))
        if (g, a) not in best or vkey(v) > vkey(best[(g, a)]):
            best[(g, a)] = v
        _, deps = parse(g, a, v)
        queue.extend(deps)
    # order: every artifact before the artifacts it depends on (aapt -S order: first wins)
    order, state = [], {}
    def visit(ga):
        if state.get(ga):
            return
        state[ga] = 1
        _, deps = parse(ga[0], ga[1], best[ga])
        for dg, da, _ in deps:
            if (dg, da) in best:
                visit((dg, da))
        order.append(ga)
    for ga in sorted(best):
        visit(ga)
    fmt = os.environ.get("FORMAT", "list")
    for g, a in reversed(order):
        v = best[(g, a)]
        packaging, _ = parse(g, a, v)
        if fmt == "pom":
            t = "<type>aar</type>" if packaging == "aar" else ""
            print(f"    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>{t}<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>")
        else:
            print(f"{g}:{a}:{v}:{packaging}")
    for m in sorted(MISSING):
        print(f"# POM not served: {m}", file=sys.stderr)

main(sys.argv[1:])
