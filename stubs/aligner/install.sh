#!/bin/sh
# Installs the Image Aligner stand-in into the folder given, or else where
# com.torberel.imagealigner.Util looks for it (Util.IMAGE_ALIGNER_HOME): on a Mac
# /Applications/TorbeRel/ImageAligner; elsewhere "C:\Program Files\TorbeRel\ImageAligner", which
# off Windows is one folder of that name in the folder the program is started from.
# It links the launcher there and makes the side files Util checks for: the stand-in's trial
# state (an existing one is kept) and an empty placeholder for the library file.
set -e
here=$(cd "$(dirname "$0")" && pwd)
if [ -n "$1" ]; then
  home=$1
elif [ "$(uname)" = Darwin ]; then
  home=/Applications/TorbeRel/ImageAligner
else
  home='C:\Program Files\TorbeRel\ImageAligner'
fi
mkdir -p "$home"
chmod +x "$here/LPImageAligner"
ln -sf "$here/LPImageAligner" "$home/LPImageAligner"
touch "$home/DualAlign-LP-v2.state"
if [ "$(uname)" = Darwin ]; then touch "$home/libexif.dylib"; else touch "$home/libexif.dll"; fi
echo "Image Aligner stand-in installed in: $(cd "$home" && pwd)"
