#!/bin/sh
# Rebuilds the catalogue's files (files/) from the manifests here: the APKs with Debian's aapt,
# the SDK update jar with the JDK's jar, and the PNG pictures with python3. Run from stubs/catalogue.
set -e
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
cd "$(dirname "$0")"
mkdir -p files
aapt package -f -M manifests/com.cydetra.v5game/AndroidManifest.xml -I "$FRAMEWORK" -F files/v5game-5.0.apk
aapt package -f -M manifests/com.cydetra.gamesdk/AndroidManifest.xml -I "$FRAMEWORK" -F files/cydetra-quest-1.3.apk
aapt package -f -M manifests/com.cydetra.gemminer/AndroidManifest.xml -I "$FRAMEWORK" -F files/gemminer-2.1.apk
# Star Racer carries 200 KB of stored (uncompressed) random bytes, so that a download takes many chunks.
tmp=$(mktemp -d)
mkdir "$tmp/assets"
head -c 204800 /dev/urandom > "$tmp/assets/track.bin"
aapt package -f -M manifests/com.cydetra.starracer/AndroidManifest.xml -I "$FRAMEWORK" -A "$tmp/assets" -0 '' -F files/starracer-1.0.3.apk
# The SDK update: a jar holding one text file.
echo "Cydetra game SDK 13" > "$tmp/VERSION"
rm -f files/gamesdk-13.jar
jar cf files/gamesdk-13.jar -C "$tmp" VERSION
rm -rf "$tmp"
python3 - <<'PY'
import struct, zlib

def png(name, w, h, pixel):
	rows = b''.join(b'\0' + bytes(c for x in range(w) for c in pixel(x, y)) for y in range(h))
	def chunk(kind, data):
		return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
	data = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0)) \
		+ chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b'')
	open('files/' + name, 'wb').write(data)

def disc(bg, fg):
	return lambda x, y: fg if (x - 23.5) ** 2 + (y - 23.5) ** 2 < 18 ** 2 else bg

png('quest-icon.png', 48, 48, disc((40, 40, 90), (230, 190, 60)))
png('starracer-icon.png', 48, 48, disc((20, 20, 20), (220, 40, 40)))
png('gemminer-icon.png', 48, 48, disc((60, 40, 20), (60, 200, 220)))
png('v5game-icon.png', 48, 48, disc((255, 255, 255), (30, 120, 220)))
png('hot.png', 24, 24, lambda x, y: (240, 80, 0) if abs(x - 11.5) + abs(y - 11.5) < 11 else (255, 255, 255))
png('starracer-banner.png', 320, 100, lambda x, y: (x // 40 * 32, 30, 60 + y // 10 * 10))
png('starracer-news.png', 200, 120, lambda x, y: (20, 120, 200) if (x // 20 + y // 20) % 2 else (250, 250, 250))
PY
