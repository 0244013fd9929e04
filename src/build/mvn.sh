#!/usr/bin/env bash
# Runs Maven on a JDK new enough for Robolectric's Android SDK 35 (Java 21 or later).
set -euo pipefail
version=$(java -version 2>&1 | sed -n 's/.*version "\([0-9]*\).*/\1/p' | head -1)
if [ "${version:-0}" -lt 21 ]; then
  for jdk in /usr/lib/jvm/*; do
    [ -x "$jdk/bin/javac" ] || continue
    v=$("$jdk/bin/java" -version 2>&1 | sed -n 's/.*version "\([0-9]*\).*/\1/p' | head -1)
    if [ "${v:-0}" -ge 21 ]; then export JAVA_HOME=$jdk PATH=$jdk/bin:$PATH; break; fi
  done
fi
exec mvn "$@"
