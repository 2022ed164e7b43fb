#!/system/bin/sh
# Stand-in for the game runtime's launcher (the emulator and the renderer are not rebuilt here).
# GameActivity runs it with the game's environment; it prints what it was given and then runs
# the probe until it is ended.
echo "run-ctr.sh (stand-in): CTR_GAME=$CTR_GAME CTR_OUT=$CTR_OUT"
echo "screen ${BB_SCREEN_W}x${BB_SCREEN_H}, fps limit $BB_FPS_LIMIT, language $BB_LANGUAGE"
cat "$CTR_BASE/bbport.ini" 2>/dev/null
exec "$CTR_BASE/bionic/bin/bb-probe" "$CTR_GAME/eboot.bin"
