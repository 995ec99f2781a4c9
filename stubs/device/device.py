#!/usr/bin/env python3
"""Stands in for the rooted Android device (no device runs here).

The su, cmd, pm, am, dumpsys, logcat and app_process scripts beside this file call it with their
own name first. It answers the commands the app sends, in the formats the app parses, and keeps
the device's state in $APPCLONE_DEVICE (default /tmp/appclone-device): state.json, created from
seed.json when missing, and logcat.txt, one logcat "threadtime" line per action.
"""
import fcntl, json, os, shutil, sys, time

HERE = os.path.dirname(os.path.abspath(__file__))
DIR = os.environ.get("APPCLONE_DEVICE") or "/tmp/appclone-device"
FLAGS = {"PRIMARY": 0x1, "ADMIN": 0x2, "INITIALIZED": 0x10, "EPHEMERAL": 0x100, "FULL": 0x400,
         "SYSTEM": 0x800, "PROFILE": 0x1000, "MAIN": 0x4000}
CLONE = "android.os.usertype.profile.CLONE"


class Fail(Exception):
    """A failed command: its text is printed and the exit code is 1."""


def ise(message):
    return Fail("java.lang.IllegalStateException: " + message)


def iae(message):
    return Fail("java.lang.IllegalArgumentException: " + message)


def number(text):
    try:
        return int(text)
    except ValueError:
        raise Fail('java.lang.NumberFormatException: For input string: "%s"' % text)


def options(args, valued=(), plain=()):
    """Splits args into {option: value or True} and the other arguments, as the platform does."""
    found, rest, i = {}, [], 0
    while i < len(args):
        if args[i] in valued and i + 1 < len(args):
            found[args[i]] = args[i + 1]
            i += 1
        elif args[i] in plain:
            found[args[i]] = True
        elif args[i].startswith("-"):
            raise Fail("Error: Unknown option: " + args[i])
        else:
            rest.append(args[i])
        i += 1
    return found, rest


def one(rest, what):
    if len(rest) != 1:
        raise Fail("Error: expected " + what)
    return rest[0]


def log(tag, message):
    now = time.time()
    stamp = time.strftime("%m-%d %H:%M:%S", time.localtime(now)) + ".%03d" % (now % 1 * 1000)
    with open(os.path.join(DIR, "logcat.txt"), "a") as f:
        f.write("%s %5d %5d I %s: %s\n" % (stamp, 1000, 1000, tag, message))


def find(state, id):
    return next((u for u in state["users"] if u["id"] == id), None)


def flags(u):
    if u["type"] == "full.SYSTEM":
        return ["ADMIN", "FULL", "INITIALIZED", "MAIN", "PRIMARY", "SYSTEM"]
    return ["PROFILE", "INITIALIZED"] + (["EPHEMERAL"] if u["ephemeral"] else [])


def cmd(state, args):
    if args[:2] != ["user", "list"] or options(args[2:], plain=("-v",))[1]:
        raise Fail("Error: Unknown command: " + " ".join(args))
    users = sorted(state["users"], key=lambda u: u["id"])
    out = ["%d users:" % len(users)]
    for n, u in enumerate(users):
        out.append("  %d: id=%d, name=%s, type=%s, flags=%s%s%s" % (
            n, u["id"], u["name"], u["type"], "|".join(flags(u)),
            " (parentId=%d)" % u["parent"] if u["parent"] >= 0 else "",
            " (running)" if u["running"] else ""))
    return out


def dumpsys(state, args):
    if args != ["user"]:
        raise Fail("Can't find service: " + " ".join(args))
    return ["Users:"] + ["  UserInfo{%d:%s:%x} serialNo=%d running=%s" % (
        u["id"], u["name"], sum(FLAGS[f] for f in flags(u)), u["serial"], str(u["running"]).lower())
        for u in sorted(state["users"], key=lambda u: u["id"])]


def pm(state, args):
    sub, args = (args[0], args[1:]) if args else ("", [])
    if sub == "create-user":
        opts, rest = options(args, valued=("--profileOf", "--user-type"))
        name = one(rest, "a user name")
        if opts.get("--user-type") != CLONE or opts.get("--profileOf") != "0":
            raise Fail("Error: couldn't create User.")
        id, serial = state["nextId"], state["nextSerial"]
        state["nextId"], state["nextSerial"] = id + 1, serial + 1
        state["users"].append({"id": id, "name": name, "type": "profile.CLONE", "serial": serial,
                               "parent": 0, "running": False, "unlocked": False,
                               "ephemeral": False, "packages": [], "disabled": []})
        log("UserManager", "Created user %d (%s) serial %d" % (id, name, serial))
        return ["Success: created user id %d" % id]
    if sub == "remove-user":
        id = number(one(options(args, plain=("--wait",))[1], "a user id"))
        u = find(state, id)
        if id == 0 or u is None:
            raise Fail("Error: couldn't remove or mark ephemeral user id: %d" % id)
        state["users"].remove(u)
        log("UserManager", "Removed user %d" % id)
        return ["Success: removed user"]
    if sub == "list" and args[:1] == ["packages"]:
        opts, rest = options(args[1:], valued=("--user",), plain=("-d",))
        u = find(state, number(opts.get("--user", "")))
        if rest:
            raise Fail("Error: Unknown argument: " + rest[0])
        if u is None:
            raise Fail("Error: user %s does not exist" % opts["--user"])
        return ["package:" + p for p in sorted(u["disabled"] if "-d" in opts else u["packages"])]
    if sub == "install-existing":
        opts, rest = options(args, valued=("--user",))
        pkg, u = one(rest, "a package name"), find(state, number(opts.get("--user", "")))
        if u is None:
            raise Fail("Failure [user %s does not exist]" % opts["--user"])
        if pkg not in find(state, 0)["packages"]:
            raise Fail("Failure [package %s is not installed for user 0]" % pkg)
        if pkg not in u["packages"]:
            u["packages"] = sorted(u["packages"] + [pkg])
            log("PackageManager", "Installed existing package %s for user %d" % (pkg, u["id"]))
        return ["Package %s installed for user: %d" % (pkg, u["id"])]
    raise Fail("Error: Unknown command: " + sub)


def am(state, args):
    sub, args = (args[0], args[1:]) if args else ("", [])
    if sub == "start":
        opts, rest = options(args, valued=("--user", "-n"))
        u, cmp = find(state, number(opts.get("--user", ""))), opts.get("-n", "")
        pkg, _, activity = cmp.partition("/")
        app = next((a for a in state["apps"] if a["pkg"] == pkg), None)
        if rest:
            raise Fail("Error: Unknown argument: " + rest[0])
        if u is None:
            raise Fail("Error: User %s does not exist" % opts["--user"])
        if not (u["running"] and u["unlocked"]):
            raise Fail("Error: User %d is not running and unlocked" % u["id"])
        if (pkg not in u["packages"] or pkg in u["disabled"] or app is None
                or not activity or app["activity"] != activity):
            raise Fail("Error: Activity class {%s} does not exist." % cmp)
        log("ActivityManager", "START u%d {cmp=%s} from uid 0" % (u["id"], cmp))
        return ["Starting: Intent { cmp=%s }" % cmp]
    if sub not in ("start-user", "stop-user", "get-started-user-state", "is-user-stopped"):
        raise Fail("Error: Unknown command: " + sub)
    id = number(one(options(args, plain=("-w", "-f"))[1], "a user id"))
    u = find(state, id)
    if sub == "start-user":
        if u is None:
            raise Fail("Error: could not start user")
        if not (u["running"] and u["unlocked"]):
            u["running"] = u["unlocked"] = True
            log("UserController", "Started and unlocked user %d" % id)
        return ["Success: user started"]
    if sub == "stop-user":
        if id == 0 or u is None:
            raise Fail("Error: Can't stop user %d" % id)
        if u["running"]:
            u["running"] = u["unlocked"] = False
            log("UserController", "Stopped user %d" % id)
        return []
    if sub == "get-started-user-state":
        if u is None or not u["running"]:
            return ["User is not started: %d" % id]
        return ["RUNNING_UNLOCKED" if u["unlocked"] else "RUNNING_LOCKED"]
    return ["false" if u is not None and u["running"] else "true"]


def logcat(state, args):
    with open(os.path.join(DIR, "logcat.txt"), "a+") as f:
        f.seek(0)
        lines = f.read().splitlines()
    if "-t" in args[:-1]:
        lines = lines[max(len(lines) - number(args[args.index("-t") + 1]), 0):]
    return lines


def clone(state, id):
    """What the helpers' identity() accepts: a non-ephemeral clone of user 0."""
    u = find(state, id)
    if u is None:
        raise ise("Clone profile no longer exists: %d" % id)
    if u["type"] != "profile.CLONE" or u["parent"] != 0 or u["ephemeral"] or u["serial"] < 0:
        raise ise("Not a non-ephemeral clone of user 0: %d" % id)
    return u


def profile_start(state, args):
    if len(args) != 1:
        raise iae("Expected one clone user ID.")
    id = number(args[0])
    if id <= 0:
        raise iae("Invalid clone profile.")
    u = clone(state, id)
    if not u["unlocked"]:
        if not find(state, 0)["unlocked"]:
            raise ise("Unlock the main user before starting a clone.")
        u["running"] = u["unlocked"] = True
        log("UserController", "Started and unlocked user %d" % id)
    return ["Profile %d is unlocked." % id]


def profile_rename(state, args):
    if len(args) != 3:
        raise iae("Expected user, serial and name.")
    id, serial, name = number(args[0]), number(args[1]), args[2]
    if not name or "\0" in name or "\n" in name or "\r" in name:
        raise iae("Enter a nonempty single-line name without NUL characters.")
    if len(name.encode("utf-16-le")) > 200:
        raise iae("Use at most 100 characters (emoji may count as two).")
    if id <= 0 or serial < 0:
        raise iae("Invalid clone identity.")
    u = clone(state, id)
    if u["serial"] != serial:
        raise ise("Profile identity changed. Refresh before retrying.")
    if u["name"] != name:
        log("UserManager", "Renamed user %d to %s" % (id, name))
        u["name"] = name
    return ["Profile renamed."]


def app_process(state, args):
    helpers = {"com.garvaro.appclone.ProfileStart": (profile_start, "Could not start clone: "),
               "com.garvaro.appclone.ProfileRename": (profile_rename, "Could not rename profile: ")}
    cls = args[1] if len(args) > 1 else ""
    if not os.environ.get("CLASSPATH") or args[:1] != ["/system/bin"] or cls not in helpers:
        raise Fail('java.lang.ClassNotFoundException: Didn\'t find class "%s"' % cls)
    run, prefix = helpers[cls]
    try:
        return run(state, args[2:])
    except Fail as failure:
        raise Fail(prefix + str(failure))


COMMANDS = {"cmd": cmd, "dumpsys": dumpsys, "pm": pm, "am": am, "logcat": logcat,
            "app_process": app_process}


def main():
    os.makedirs(DIR, exist_ok=True)
    with open(os.path.join(DIR, ".lock"), "w") as lock:
        fcntl.flock(lock, fcntl.LOCK_EX)
        path = os.path.join(DIR, "state.json")
        if not os.path.exists(path):
            shutil.copy(os.path.join(HERE, "seed.json"), path)
        with open(path) as f:
            state = json.load(f)
        before = json.dumps(state)
        try:
            out = COMMANDS[sys.argv[1]](state, sys.argv[2:])
        except Fail as failure:
            print(failure, file=sys.stderr)
            return 1
        if json.dumps(state) != before:
            with open(path + ".tmp", "w") as f:
                json.dump(state, f, indent=1)
            os.replace(path + ".tmp", path)
        for line in out:
            print(line)
    return 0


if __name__ == "__main__":
    sys.exit(main())
