#!/bin/sh
# Builds the databases of the three note packages that the stand-in package server zips:
# target/packages/zhujie.db, guji_yiwen.db and shangxi.db. guji_yiwen.db is the app's own
# src/main/sql/guji_yiwen.sql plus the rows of yiwen.sql. Run from anywhere; needs sqlite3.
set -e
cd "$(dirname "$0")/../.."
mkdir -p target/packages
rm -f target/packages/zhujie.db target/packages/guji_yiwen.db target/packages/shangxi.db
sqlite3 target/packages/zhujie.db < stubs/data/zhujie.sql
cat src/main/sql/guji_yiwen.sql stubs/data/yiwen.sql | sqlite3 target/packages/guji_yiwen.db
sqlite3 target/packages/shangxi.db < stubs/data/shangxi.sql
