#!/usr/bin/env bash
# Installs (when missing) and starts Debian's rabbitmq-server on 127.0.0.1:5672 (user guest/guest) for the
# RabbitMQ test of 053_rabbitmq. Safe to run again: a running server is left as it is.
set -euo pipefail
if ! command -v rabbitmq-server >/dev/null 2>&1; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q -o DPkg::Lock::Timeout=600 --no-install-recommends rabbitmq-server
fi
# loopback only: the AMQP listener, the Erlang port mapper and the node's distribution port
grep -q '^NODE_IP_ADDRESS=127.0.0.1' /etc/rabbitmq/rabbitmq-env.conf || cat >> /etc/rabbitmq/rabbitmq-env.conf <<'CONF'
NODE_IP_ADDRESS=127.0.0.1
export ERL_EPMD_ADDRESS=127.0.0.1
SERVER_ADDITIONAL_ERL_ARGS="-kernel inet_dist_use_interface {127,0,0,1}"
CONF
if ! rabbitmq-diagnostics -q ping >/dev/null 2>&1; then
    service rabbitmq-server start
fi
rabbitmqctl -q await_startup
echo "rabbitmq-server is up on 127.0.0.1:5672"
