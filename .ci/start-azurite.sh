#!/usr/bin/env bash
# Installs Azurite (the Azure Storage emulator, from the npm registry) outside the work tree and starts its Blob
# service on 127.0.0.1:10000 in memory; the Snowflake bulk tests (063_runtime) stage files there.
set -euo pipefail
dir="${AZURITE_HOME:-$HOME/.cache/azurite}"
if [ ! -x "$dir/node_modules/.bin/azurite-blob" ]; then
  command -v npm >/dev/null || (apt-get update && apt-get install -y nodejs npm)
  mkdir -p "$dir" && (cd "$dir" && npm install --no-audit --no-fund --silent azurite@3)
fi
if ! (exec 3<>/dev/tcp/127.0.0.1/10000) 2>/dev/null; then
  nohup "$dir/node_modules/.bin/azurite-blob" --blobHost 127.0.0.1 --blobPort 10000 --inMemoryPersistence \
    --skipApiVersionCheck --loose --silent >"$dir/azurite.log" 2>&1 &
  for _ in $(seq 1 30); do (exec 3<>/dev/tcp/127.0.0.1/10000) 2>/dev/null && break; sleep 1; done
fi
