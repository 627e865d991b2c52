#!/usr/bin/env bash
# Run by Maven before compiling: puts the AARs' classes on the class paths, builds R.java and the
# resource apk with Debian's aapt, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")"
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/aar
packages=()
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  # Robolectric's own AARs (androidx.test) are needed by the tests only.
  case "$name" in androidx.test.*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  unzip -qo "$aar" classes.jar 'res/*' -d "$T/aar/$name" 2>/dev/null || true
  unzip -qo "$T/aar/$name/classes.jar" -d "$out"
  if [ -n "$(unzip -p "$aar" R.txt 2>/dev/null)" ]; then
    packages+=("$(unzip -p "$aar" AndroidManifest.xml | sed -n 's/.*package="\([^"]*\)".*/\1/p')")
  fi
done
res=()
# Dependents before their dependencies: the first -S wins.
for lib in design appcompat-v7 recyclerview-v7 cardview-v7 coordinatorlayout transition support-compat; do
  res+=(-S "$T/aar/com.android.support.$lib-28.0.0/res")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)" \
  -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<END
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=cn.dreamtobe.babyguard
END
