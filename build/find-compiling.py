#!/usr/bin/env python3
"""Finds which source files compile now and rewrites pom.xml's excluded list to the rest.

Usage: python3 build/find-compiling.py [--dry] [build-dir]
Runs the Maven build once (build-dir, default target/), then javac alone over every .java file of
src/main/java and stubs/ (pieces A.N.java aside), dropping the files that fail until the rest compiles
together; then the Maven build again, dropping the .kt and .java files whose errors it names, until
it is green. It works on a copy of the tree (build-dir + "-tree", made with rsync); with --dry it
prints the count and leaves pom.xml as it is, else it writes the list into pom.xml at the end.
"""
import glob, os, re, subprocess, sys

args = [a for a in sys.argv[1:] if not a.startswith("--")]
dry = "--dry" in sys.argv
real_base = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.abspath(args[0]) if args else os.path.join(real_base, "target")
# works on a copy of the tree, so that builds of others in this tree never see a half-made list
base = T + "-tree"
subprocess.run(["rsync", "-a", "--delete", "--exclude", "target", "--exclude", ".git", real_base + "/", base + "/"], check=True)
os.chdir(base)
ROOTS = ("src/main/java", "stubs")
PIECE = re.compile(r"\.\d+\.java$")
pom = open("pom.xml", encoding="utf-8").read()


def write_list(excluded):
    block = "\n".join(["**/*.[0-9].java", "**/*.[0-9][0-9].java"] + sorted(excluded))
    new = re.sub(r"BEGIN-EXCLUDED\n.*?\n(\s*)END-EXCLUDED", lambda m: "BEGIN-EXCLUDED\n" + block + "\n" + m.group(1) + "END-EXCLUDED", pom, flags=re.S)
    with open("pom.xml", "w", encoding="utf-8") as f:
        f.write(new)


def mvn():
    r = subprocess.run(["mvn", "-B", "-o", "compile", "-Dbuild.dir=" + T], capture_output=True, text=True)
    return r.returncode, r.stdout


def rel(path):
    m = re.search(r"/selected/(src_main_java|stubs)/(.+?\.(java|kt))", path)
    return m.group(2) if m else None


def sources():
    out = {}
    for root in ROOTS:
        for f in glob.glob(root + "/**/*", recursive=True):
            if f.endswith((".java", ".kt")) and not PIECE.search(f):
                out[os.path.relpath(f, root)] = f
    return out


src = sources()
excluded = set(k for k in src if k.endswith(".kt"))  # first pass: Java alone
write_list(set(src))  # nothing selected: only to get R, the AARs and the class path
mvn()
subprocess.run(["mvn", "-B", "-q", "-o", "dependency:build-classpath", "-Dbuild.dir=" + T,
                "-Dmdep.outputFile=" + T + "/cp.txt"], capture_output=True)
cp = open(T + "/cp.txt").read().strip() + ":" + T + "/classes"
rdir = T + "/fc-r"
os.makedirs(rdir, exist_ok=True)
subprocess.run(["javac", "-nowarn", "-d", rdir] + glob.glob(T + "/generated-sources/r/**/R.java", recursive=True), check=True)
while True:
    java = [v for k, v in src.items() if k.endswith(".java") and k not in excluded]
    r = subprocess.run(["javac", "-nowarn", "-Xmaxerrs", "1000000", "-d", T + "/fc-out",
                        "-cp", cp + ":" + rdir, "-sourcepath", ""] + java, capture_output=True, text=True)
    bad = set()
    for m in re.finditer(r"^(\S+?\.java):\d+: error", r.stderr, re.M):
        for k, v in src.items():
            if v == m.group(1):
                bad.add(k)
    if not bad:
        break
    excluded |= bad
    print(f"javac: {len(bad)} more fail", file=sys.stderr)
excluded -= set(k for k in src if k.endswith(".kt"))
while True:
    write_list(excluded)
    rc, out = mvn()
    bad = set(filter(None, (rel(m.group(1)) for m in re.finditer(r"\[ERROR\] (?:file://)?(\S+?\.(?:java|kt))", out))))
    if rc == 0 or not bad:
        break
    excluded |= bad
    print(f"mvn: {len(bad)} more fail", file=sys.stderr)
print(f"{len(src) - len(excluded)} of {len(src)} files compile; {len(excluded)} listed")
if not dry:
    with open(os.path.join(real_base, "pom.xml"), "w", encoding="utf-8") as f:
        f.write(open("pom.xml", encoding="utf-8").read())
