# Capture reader, run as root by DiagnosticRecorder: sh -c SCRIPT recorder UIDS, where $1 is the
# comma-separated uids whose log lines are recorded. FET_READER_STARTED says that the log answers;
# the lines follow in the brief format, the first of them possibly older than the capture. The
# reader ends when its standard input closes, which is the recorder's stop signal.
logcat -d -t 1 >/dev/null || exit 1
echo FET_READER_STARTED
logcat -v brief --uid="$1" -T 1 </dev/null &
reader=$!
cat >/dev/null
kill "$reader" 2>/dev/null
wait "$reader" 2>/dev/null
exit 0
