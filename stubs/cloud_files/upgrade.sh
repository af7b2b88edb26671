#!/bin/sh
# Upgrade script served by the web services stand-in: the real one installs a new release.
echo "upgrade script stand-in: nothing to install"
