#!/usr/bin/env python3
"""Brings build/excluded.txt up to date: compiles the tree (mvn compile), adds each file of
src/main/java that fails with the names it lacks, and repeats until the build passes.
--reset first keeps only the two R$ entries, so every file is tried again (slower: many rounds).
Run from the checkout: python3 build/update-excluded.py [--reset]"""
import collections
import os
import re
import subprocess
import sys

os.chdir(os.path.join(os.path.dirname(os.path.abspath(__file__)), '..'))
LIST = 'build/excluded.txt'
APP = re.escape(os.path.abspath('target/app-src')) + '/'


def write(lines):
    head = [l for l in lines if l.startswith('#')]
    body = sorted(set(l for l in lines if l and not l.startswith('#')))
    open(LIST, 'w').write('\n'.join(head + body) + '\n')


lines = open(LIST).read().splitlines()
if '--reset' in sys.argv:
    write([l for l in lines if l.startswith('#') or l.startswith('com/zenrilor/R$')])
while True:
    run = subprocess.run(['mvn', '-B', '-q', 'compile'], capture_output=True, text=True)
    log = (run.stdout + run.stderr).splitlines()
    errors = collections.defaultdict(set)
    for i, line in enumerate(log):
        m = re.search('file://' + APP + r'(\S+?\.kt):\d+:\d+ (.*)', line)
        if m:
            name = re.search(r"Unresolved reference '([^']+)'", m.group(2))
            errors[m.group(1)].add(name.group(1) if name else '(' + m.group(2)[:80] + ')')
            continue
        m = re.search(APP + r'(\S+?\.java):\[\d+,\d+\] (.*)', line)
        if m:
            name = re.search(r'package (\S+) does not exist', m.group(2))
            name = name.group(1) if name else None
            if name is None and 'cannot find symbol' in m.group(2):
                for after in log[i + 1:i + 4]:
                    symbol = re.search(r'symbol:\s+(?:class|variable|method) (\S+)', after)
                    if symbol:
                        name = symbol.group(1)
                        break
            errors[m.group(1)].add(name or '(' + m.group(2)[:80] + ')')
    print('compile:', 'passes' if run.returncode == 0 else 'fails', '- files with errors:', len(errors), flush=True)
    if run.returncode == 0:
        break
    if not errors:
        sys.exit('\n'.join(log[-40:]))
    lines = open(LIST).read().splitlines()
    for path, names in errors.items():
        names = sorted(names)
        lines.append(f"{path}: lacks {', '.join(names[:12])}{' ...' if len(names) > 12 else ''}")
    write(lines)
