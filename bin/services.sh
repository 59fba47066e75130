# Sourced by .ci/run and bin/killbill: starts MariaDB and RabbitMQ when they are not answering.

answers() { timeout 2 bash -c "exec 3<>/dev/tcp/127.0.0.1/$1" 2>/dev/null; }
wait_for() { for _ in $(seq "${2:-120}"); do answers "$1" && return 0; sleep 1; done; echo "nothing answers on port $1" >&2; return 1; }

start_services() {
  if ! answers 3306; then
    [ -x /usr/sbin/mariadbd ] || { apt-get update && apt-get install -y mariadb-server; }
    start-stop-daemon --start --oknodo --background --exec /usr/sbin/mariadbd
    wait_for 3306
  fi
  if ! answers 5672; then
    command -v rabbitmq-server >/dev/null || { apt-get update && apt-get install -y rabbitmq-server; }
    rabbitmq-server -detached
    wait_for 5672
  fi
}
