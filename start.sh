#!/bin/sh
# Starts the CM engine and directory stand-ins (stubs/) and the web app in Jetty at
# http://localhost:8080/change/, served from the exploded war under change/target/.
# Everything a run writes stays under the target/ folders. Ctrl-C stops Jetty (which runs
# Bootstrap.shutdown) and then the stand-ins.
set -e
cd "$(dirname "$0")"

CCM_HOME=change/target/ccm_home
DIRECTORY_PORT=10389   # wsconfig/rds_config.xml names this port

ENGINE=
DIRECTORY=
JETTY=
cleanup() {
	set +e
	if [ -n "$JETTY" ]; then
		kill $JETTY 2>/dev/null
		wait $JETTY
	fi
	kill $ENGINE $DIRECTORY 2>/dev/null
}
trap cleanup EXIT
trap 'exit 130' INT TERM

# The stand-ins run from stubs/target/classes with the stubs' own dependencies.
mvn -B -q -pl stubs -DskipTests compile dependency:build-classpath \
	-Dmdep.includeScope=runtime -Dmdep.outputFile=target/standin.classpath
CP="stubs/target/classes:$(cat stubs/target/standin.classpath)"

mkdir -p "$CCM_HOME"
# the CM installation's JVM, which a separate licence process (pt.cfg SEPARATE_LICENSE_PROCESS) runs on
ln -sfn "$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")" "$CCM_HOME/jre"
rm -f "$CCM_HOME/etc/.router.adr"
java -cp "$CP" com.torlavex.standin.engine.EngineServer "$CCM_HOME" &
ENGINE=$!
java -cp "$CP" com.torlavex.standin.directory.DirectoryServer "$DIRECTORY_PORT" &
DIRECTORY=$!

# The engine is up once it has written its router address.
while [ ! -s "$CCM_HOME/etc/.router.adr" ]; do
	kill -0 $ENGINE 2>/dev/null || { echo "The CM engine stand-in did not start." >&2; exit 1; }
	sleep 1
done

# package first, so that change takes the stubs and client jars from this build, not from ~/.m2.
mvn -B -pl change -am -DskipTests package jetty:run-exploded &
JETTY=$!
wait $JETTY
