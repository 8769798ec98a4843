#!/bin/bash
# Runs Equinox in the foreground with the bundles 001_web and 002_lte (build first:
# mvn -q -DskipTests package). Further bundle folders given as arguments (modules of the larger
# program, read from where the user stands) are installed and started after them. FRAMEWORK_HOME
# defaults to the home/ folder shipped here; the program runs in that folder, so its work/ (Jetty,
# H2 database, Equinox configuration) lands there.
ROOT="$(cd "$(dirname "$0")/.." && pwd)"
FRAMEWORK_HOME="$(cd "${FRAMEWORK_HOME:-$ROOT/home}" && pwd)"
BUNDLES=(); for d in "$@"; do BUNDLES+=("$(cd "$d" && pwd)/"); done
cd "$FRAMEWORK_HOME"
exec java -cp "$(cat "$ROOT/002_lte/target/launcher.classpath")" \
	-DFRAMEWORK_HOME="$FRAMEWORK_HOME" \
	-Dorg.osgi.framework.bootdelegation='*' \
	-Dosgi.parentClassloader=app \
	-Dosgi.configuration.area="$FRAMEWORK_HOME/work/configuration" \
	-Dosgi.clean=true \
	-Declipse.consoleLog=true \
	"$ROOT/bin/Launcher.java" "$ROOT/001_web/" "$ROOT/002_lte/" "${BUNDLES[@]}"
