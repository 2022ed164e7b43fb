#!/system/bin/sh
# Stand-in for the game runtime's preparation (the real one is not rebuilt here). Run by
# GameImporter.prepare with CTR_GAME (the copied game) and CTR_OUT; it writes the five files
# Runtime.needsPreparation looks for, from the game folder, with STEP n/m lines and DONE last.
# An unusable game folder or out folder prints "ERRO: reason" and exits non-zero.
[ -f "$CTR_GAME/eboot.bin" ] || { echo "ERRO: eboot.bin não está em $CTR_GAME"; exit 1; }
[ -f "$CTR_GAME/sce_sys/param.sfo" ] || { echo "ERRO: sce_sys/param.sfo não está em $CTR_GAME"; exit 1; }
mkdir -p "$CTR_OUT" 2>/dev/null || { echo "ERRO: não deu para criar $CTR_OUT"; exit 1; }
echo "STEP 1/5 eboot"
cp "$CTR_GAME/eboot.bin" "$CTR_OUT/boot-linked.bin" || { echo "ERRO: não deu para ler o eboot.bin"; exit 1; }
echo "STEP 2/5 importações"
(cd "$CTR_GAME" && find . -type f | sort) > "$CTR_OUT/import_names.txt"
echo "STEP 3/5 conteúdo"
(cd "$CTR_GAME" && ls -lR .) > "$CTR_OUT/content.bin"
echo "STEP 4/5 patches"
cp "$CTR_GAME/sce_sys/param.sfo" "$CTR_OUT/patches.bin"
echo "STEP 5/5 shaders"
: > "$CTR_OUT/gcn_shaders.bin"
echo "DONE"
