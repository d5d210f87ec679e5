# Runs AI agents on this server for Brivezo Commander's AiProjects plug-in (host/SshHost uploads it).
# POSIX sh. Every agent lives in a folder of its own beside this script, .brivezo/agents/<id>:
#   launch  the shell text SshHost wrote (cd, checks, variables, then set -- and the command)
#   out err the agent's output and error text, kept whole so a client can resume at any byte
#   in      a FIFO the agent reads its input from; attach writes the client's lines into it
#   pid     the runner: the shell that waits for the agent and then writes its status
#   exit    the agent's exit status, once it has ended
#   seq     the number of the last input frame delivered, so a frame sent again is not repeated
#
#   start <id>                          reads the launch text from standard input and starts the agent
#   attach <id> <out> [<err>|end]       follows the output from byte <out> and the errors from byte <err>
#                                       (from the start when absent, from the current end with "end"),
#                                       passes input frames "<seq> <length> <line>" on once each, and
#                                       exits with the agent's status; never 255, which means a lost link
#   has <command>                       prints yes or no
#   list                                one line per agent: <id> <output bytes> running|exited <status>|gone
#   stop <id>                           ends the agent and everything it started, and removes its folder

# The agents' folders sit beside this script; an absolute path, since $0 in the launch text must
# stay right after its cd.
base=$(cd "$(dirname "$0")" && pwd) || exit 1

fail() {
    echo "brivezo-agent: $1" >&2
    exit 1
}

# Ids become file names: anything that could leave this folder is refused.
folder() {
    case $1 in
        '' | *[!A-Za-z0-9_-]*) fail "not an agent id: $1" ;;
    esac
    dir=$base/$1
}

# The runner, started detached with $0 = the agent's folder. It opens "ready" first, so start
# always hears from it: "started", a failed check's status, or nothing when the shell died.
RUNNER='
trap "" HUP
exec 3>"$0/ready" 0<>"$0/in" >>"$0/out" 2>>"$0/err"
. "$0/launch" || { status=$?; echo "$status" >&3; exit "$status"; }
echo started >&3
exec 3>&-
"$@"
echo $? >"$0/exit.part" && mv -f "$0/exit.part" "$0/exit"
'

start() {
    folder "$1"
    # Its output is the conversation: for this user only.
    mkdir -m 700 "$dir" || exit 1
    cat >"$dir/launch" && mkfifo "$dir/in" "$dir/ready" && : >"$dir/out" && : >"$dir/err" || {
        rm -rf "$dir"
        exit 1
    }
    sh -c "$RUNNER" "$dir" </dev/null >/dev/null 2>&1 &
    echo $! >"$dir/pid"
    read -r said <"$dir/ready"
    if [ "$said" = started ]; then
        rm -f "$dir/ready"
        exit 0
    fi
    # A failed check: its message went to the error file, and there is nothing left to attach to.
    cat "$dir/err" >&2
    rm -rf "$dir"
    case $said in
        '' | *[!0-9]* | 0) exit 1 ;;
    esac
    exit "$said"
}

# Moves the file position of standard input on by $1 bytes (dd reads whole blocks from files).
skip() {
    blocks=$(($1 / 65536))
    rest=$(($1 % 65536))
    if [ "$blocks" -gt 0 ]; then
        dd bs=65536 count="$blocks" of=/dev/null 2>/dev/null
    fi
    if [ "$rest" -gt 0 ]; then
        dd bs="$rest" count=1 of=/dev/null 2>/dev/null
    fi
}

# Reads input frames and hands each line to the agent once; the frame numbers only grow, and the
# last one delivered is kept in the folder, so frames sent again after a reconnect are dropped.
frames() {
    # Lengths count bytes.
    LC_ALL=C
    exec 4<>"$dir/in"
    while IFS= read -r line; do
        number=${line%% *}
        rest=${line#* }
        length=${rest%% *}
        text=${rest#* }
        case $number$length in
            '' | *[!0-9]*) continue ;;
        esac
        [ "${#text}" -eq "$length" ] || continue
        last=$(cat "$dir/seq" 2>/dev/null)
        [ "$number" -gt "${last:-0}" ] || continue
        printf '%s\n' "$text" >&4
        echo "$number" >"$dir/seq"
    done
    # The client let go: the attach it belongs to ends too, instead of following for nobody.
    kill "$following" 2>/dev/null
}

ended() {
    kill "$reading" 2>/dev/null
    exit "$1"
}

attach() {
    folder "$1"
    read -r runner 2>/dev/null <"$dir/pid" || fail "no agent $1 here"
    case $2 in
        '' | *[!0-9]*) fail "not an offset: $2" ;;
    esac
    exec 5<"$dir/out" 6<"$dir/err" || exit 1
    skip "$2" <&5
    case $3 in
        '') ;;
        end) cat <&6 >/dev/null ;;
        *[!0-9]*) fail "not an offset: $3" ;;
        *) skip "$3" <&6 ;;
    esac
    following=$$
    # An asynchronous list gets /dev/null for its input unless it is given another.
    exec 3<&0
    frames <&3 &
    reading=$!
    exec 3<&-
    while :; do
        # Each cat carries on from where the last one stopped, since they share the open files.
        cat <&5 || ended 1
        cat <&6 >&2 || ended 1
        if [ ! -f "$dir/exit" ] && ! kill -0 "$runner" 2>/dev/null; then
            # The runner writes the status before it ends, so a status may have come meanwhile.
            if [ ! -f "$dir/exit" ]; then
                echo "brivezo-agent: agent $1 is gone" >&2
                ended 1
            fi
        fi
        if [ -f "$dir/exit" ]; then
            cat <&5
            cat <&6 >&2
            status=$(cat "$dir/exit")
            # 255 would read as a lost connection and be tried again.
            [ "$status" = 255 ] && status=254
            ended "${status:-1}"
        fi
        sleep 0.2 2>/dev/null || sleep 1
    done
}

has() {
    if command -v "$1" >/dev/null 2>&1; then
        echo yes
    else
        echo no
    fi
}

list() {
    for each in "$base"/*/; do
        [ -f "$each/pid" ] || continue
        id=$(basename "$each")
        bytes=$(wc -c <"$each/out" | tr -d ' ')
        if [ -f "$each/exit" ]; then
            echo "$id $bytes exited $(cat "$each/exit")"
        elif kill -0 "$(cat "$each/pid")" 2>/dev/null; then
            echo "$id $bytes running"
        else
            echo "$id $bytes gone"
        fi
    done
}

# The process and all its descendants, from the process table.
tree() {
    ps -A -o pid= -o ppid= | awk -v root="$1" '
        { up[$1] = $2 }
        END {
            for (p in up) {
                q = p
                while (q != "" && q != root && q > 1) q = up[q]
                if (q == root) print p
            }
        }'
}

stop() {
    folder "$1"
    [ -d "$dir" ] || exit 0
    runner=$(cat "$dir/pid" 2>/dev/null)
    if [ -n "$runner" ] && kill -0 "$runner" 2>/dev/null; then
        pids=$(tree "$runner")
        kill $pids 2>/dev/null
        # A few seconds to finish cleanly, then no more.
        tries=0
        while kill -0 "$runner" 2>/dev/null && [ "$tries" -lt 25 ]; do
            sleep 0.2 2>/dev/null || sleep 1
            tries=$((tries + 1))
        done
        kill -9 $pids 2>/dev/null
    fi
    rm -rf "$dir"
    exit 0
}

word=$1
[ $# -gt 0 ] && shift
case $word in
    start) start "$1" ;;
    attach) attach "$1" "$2" "$3" ;;
    has) has "$1" ;;
    list) list ;;
    stop) stop "$1" ;;
    *) fail "unknown command: $word" ;;
esac
