#!/bin/sh
# Builds target/assets/guji.db and target/assets/guji_yiwen.db from the SQL beside this script,
# each with PRAGMA user_version set to the number in its .info asset, and copies
# src/main/assets/* beside them. Run from anywhere; needs sqlite3.
set -e
cd "$(dirname "$0")/../../.."
mkdir -p target/assets
for name in guji guji_yiwen; do
	rm -f "target/assets/$name.db"
	sqlite3 "target/assets/$name.db" < "src/main/sql/$name.sql"
	sqlite3 "target/assets/$name.db" "PRAGMA user_version = $(cat "src/main/assets/$name.info")"
done
cp -R src/main/assets/. target/assets/
