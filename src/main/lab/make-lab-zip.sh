#!/bin/sh
# Packs the lab files beside this script into a lab.zip, the lab package that a lab-branded
# (premier) build reads from its working directory: lab.xml, folio_catalog.xml, proof_info.xml
# (from src/main/resources), and for each folio_catalog/<template>/ folder the archive
# folio_catalog/<template>/sheet.lpt holding that folder's template.xml and thumb.jpg (and
# cover.lpt holding those of its cover/ folder, where it has one).
# Usage: sh src/main/lab/make-lab-zip.sh [path of the zip, default ./lab.zip]
# Without a lab.zip the program runs as the lab-lite build, with no Proofing Designer catalog.
set -e
here=$(cd "$(dirname "$0")" && pwd)
out=$(realpath -m "${1:-lab.zip}")
tmp=$(mktemp -d)
trap 'rm -rf "$tmp"' EXIT
cp "$here/lab.xml" "$here/folio_catalog.xml" "$here/../resources/proof_info.xml" "$tmp/"
for dir in "$here"/folio_catalog/*/; do
  name=$(basename "$dir")
  mkdir -p "$tmp/folio_catalog/$name"
  (cd "$dir" && jar --create --no-manifest --file "$tmp/folio_catalog/$name/sheet.lpt" template.xml thumb.jpg)
  if [ -d "$dir/cover" ]; then
    (cd "$dir/cover" && jar --create --no-manifest --file "$tmp/folio_catalog/$name/cover.lpt" template.xml thumb.jpg)
  fi
done
rm -f "$out"
(cd "$tmp" && jar --create --no-manifest --file "$out" lab.xml folio_catalog.xml proof_info.xml folio_catalog)
echo "wrote $out"
