#!/usr/bin/env bash
# Stand-in for the update server: serves launcherversion.php and the stand-in launcher.jar on 127.0.0.1,
# through Python's http.server. Usage: bash stubs/server.sh [PORT (8000)] [LAUNCHER VERSION (1.0)]
set -e
port=${1:-8000}
dir=$(mktemp -d)
bash "$(dirname "$0")/launcher.sh" "$dir"
cat > "$dir/launcherversion.php" <<END
# stand-in update server
versionmc=1
versionlauncher=${2:-1.0}
urlmodlauncher=http://127.0.0.1:$port/launcher.jar
END
exec python3 -m http.server "$port" --bind 127.0.0.1 --directory "$dir"
