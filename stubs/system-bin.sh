#!/bin/sh
# Stand-in for the device's /system/bin/sh and /system/bin/tar, which Runtime.install,
# GameImporter.prepare and GameActivity run: links them to this machine's sh and tar.
# Needs root (it writes under /system).
set -e
mkdir -p /system/bin
ln -sf "$(command -v sh)" /system/bin/sh
ln -sf "$(command -v tar)" /system/bin/tar
