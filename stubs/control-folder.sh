#!/usr/bin/env bash
# Stand-in for the control folder that the board's installer lays out: there is no installer
# here. It makes, at the user config's controlFolderPath, a git repository with tagged versions
# (1.6.0, 1.6.1, 1.6.2), an origin to update from beside it (<controlFolderPath>-origin, a
# plain repository: commit there to publish a new release), logs/GitLog in the form that
# DeviceUpgrade.GetVersions reads, and an update.sh that records the hash it is given in
# update.log.
#
#     stubs/control-folder.sh [user config, default examples/user-config.json]
set -eu
config=${1:-examples/user-config.json}
control=$(python3 -c 'import json,sys; print(json.load(open(sys.argv[1]))["controlFolderPath"])' "$config")
control=$(realpath -m "$control")
origin="$control-origin"
export GIT_AUTHOR_NAME="control stand-in" GIT_AUTHOR_EMAIL="control@localhost"
export GIT_COMMITTER_NAME="$GIT_AUTHOR_NAME" GIT_COMMITTER_EMAIL="$GIT_AUTHOR_EMAIL"

mkdir -p "$control/logs"
git -C "$control" init -q -b main
cat > "$control/update.sh" <<'UPDATE'
#!/bin/sh
# Stand-in for the board's update script: records the commit hash it is asked to install.
echo "$(date '+%F %T') $1" >> "$(dirname "$0")/update.log"
UPDATE
chmod +x "$control/update.sh"
printf 'logs/\nupdate.log\nrelease.txt\nAI_Config.json\n' > "$control/.gitignore"
for version in 1.6.0 1.6.1 1.6.2; do
    echo "$version" > "$control/VERSION"
    git -C "$control" add -A
    git -C "$control" commit -q -m "release $version"
    git -C "$control" tag "$version"
done
rm -rf "$origin"
git clone -q "$control" "$origin"
git -C "$control" remote add origin "$origin"
git -C "$control" fetch -q origin
git -C "$control" log --tags --simplify-by-decoration --decorate=full --format='%H %d' > "$control/logs/GitLog"
echo "control folder laid out at $control (origin: $origin)"
