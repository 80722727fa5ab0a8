package io.github.k7767c.adzen;

import android.content.Context;
import android.os.SystemClock;

import io.github.k7767c.adzen.engine.Hostnames;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;

/**
 * Root tools of 悟空. Each action is a shell script run through su; its output is the report the
 * page shows. The guard is a root module in /data/adb/modules/adzen_guard whose loop brings back
 * the app process and its granted accessibility service; the hosts action keeps its backup, mount
 * marker and the guard's state and log in /data/adb/adzen.
 */
final class RootActions {
    /** System property holding the su command; runs and tests set it to the stand-in stubs/root/su. */
    static final String SU = "adzen.su";
    private static final String HEAD = """
            MOD=/data/adb/modules/adzen_guard
            H=/system/etc/hosts
            mkdir -p "$DIR"
            running() { p=$(cat "$DIR/guard.pid" 2>/dev/null) && [ -n "$p" ] && grep -q guard.sh "/proc/$p/cmdline" 2>/dev/null; }
            others() { for m in /data/adb/modules/*; do [ -f "$m/system/etc/hosts" ] && [ ! -f "$m/disable" ] && [ ! -f "$m/remove" ] && echo "${m##*/}"; done; }
            put() { cat > "$1.new" && chmod "$2" "$1.new" && mv -f "$1.new" "$1"; }
            """;
    private static final String SERVICE = """
            #!/system/bin/sh
            # Adzen 守护：开机后等待解锁，再启动巡检
            MOD=${0%/*}
            until [ "$(getprop sys.boot_completed)" = 1 ] && [ -d /sdcard/Android ]; do sleep 5; done
            exec sh "$MOD/guard.sh"
            """;
    private static final String GUARD = """
            #!/system/bin/sh
            # Adzen 守护：巡检应用进程和已授权的无障碍，先拉起一次恢复服务，模块移除或停用后退出
            MOD=${0%/*}
            . "$MOD/guard.conf"
            p=$(cat "$DIR/guard.pid" 2>/dev/null)
            [ -n "$p" ] && [ "$p" != $$ ] && grep -q guard.sh "/proc/$p/cmdline" 2>/dev/null && exit 0
            echo $$ > "$DIR/guard.pid"
            log() { echo "$(date '+%m-%d %H:%M:%S') $*" >> "$DIR/guard.log"; }
            log 守护启动
            first=1
            while [ -d "$MOD" ] && [ ! -f "$MOD/disable" ] && [ ! -f "$MOD/remove" ]; do
              list=$(settings get secure enabled_accessibility_services 2>/dev/null)
              case ":$list:" in
                *":$SVC:"*) touch "$DIR/granted" ;;
                *) if [ -f "$DIR/granted" ]; then
                     case "$list" in "" | null) list=$SVC ;; *) list=$list:$SVC ;; esac
                     settings put secure enabled_accessibility_services "$list" \\
                       && settings put secure accessibility_enabled 1 && log 已恢复无障碍授权
                   fi ;;
              esac
              if [ -n "$first" ] || { [ "$(cat "$DIR/keep" 2>/dev/null)" = 1 ] && ! pidof "$PKG" >/dev/null 2>&1; }; then
                first=
                if am start-foreground-service -n "$RECOVERY" >/dev/null 2>&1; then
                  sleep 5
                  set -- $(cat "$FILES/guard-heartbeat" 2>/dev/null)
                  log "已启动恢复服务，心跳进程 ${1:-无}，无障碍$([ "$3" = 1 ] && echo 已连接 || echo 未连接)"
                else
                  log 恢复服务启动失败
                fi
              fi
              sleep 30
            done
            rm -f "$DIR/guard.pid"
            log 守护退出
            """;
    private static final String MODULE_PROP = """
            id=adzen_guard
            name=Adzen 守护
            version=1
            versionCode=1
            author=Adzen
            description=巡检Adzen进程和已授权的无障碍，重启解锁后自动恢复
            """;

    private final Context context;
    private final File heartbeat;
    /** guard.conf: the names the guard loop needs, also set at the top of every script. */
    private final String conf;

    RootActions(Context context) throws IOException {
        this.context = context;
        File files = context.getFilesDir().getCanonicalFile();
        heartbeat = new File(files, "guard-heartbeat");
        String app = RootActions.class.getPackage().getName();
        String pkg = context.getPackageName();
        conf = "PKG=" + quote(pkg) + "\nSVC=" + quote(pkg + "/" + app + ".BajieService")
                + "\nRECOVERY=" + quote(pkg + "/" + app + ".GuardRecoveryService")
                + "\nFILES=" + quote(files.getPath()) + "\nDIR=/data/adb/adzen\n";
    }

    String guard(boolean on) {
        if (!on) return report("""
                running && kill "$p"
                rm -rf "$MOD"
                rm -f "$DIR/guard.pid" "$DIR/keep" "$DIR/granted"
                echo 守护模块已移除，守护进程已停止
                """);
        boolean keep = context.getSharedPreferences("independent_v1", Context.MODE_PRIVATE)
                .getBoolean("foreground", false);
        return report("rm -f \"$MOD/disable\" \"$MOD/remove\"\necho " + (keep ? 1 : 0)
                + " > \"$DIR/keep\"\n" + install());
    }

    String refreshEnabledGuard() throws IOException {
        return run("""
                if [ -f "$MOD/disable" ] || [ -f "$MOD/remove" ]; then
                  echo 守护模块已在 ROOT 管理器中停用，未启动
                  exit 0
                fi
                """ + install());
    }

    void keep(boolean foreground) throws IOException {
        run("echo " + (foreground ? 1 : 0) + " > \"$DIR/keep\"\n");
    }

    String harden() {
        return report("""
                a=$(pidof "$PKG" 2>/dev/null) || { echo 未找到运行中的Adzen进程; exit 0; }
                for p in $a; do echo -800 > "/proc/$p/oom_score_adj"; renice -n -10 -p "$p" >/dev/null 2>&1; done
                for p in $a; do echo "已加固进程 ${p}：OOM 分数 $(cat "/proc/$p/oom_score_adj")，优先级 $(cut -d' ' -f19 "/proc/$p/stat")"; done
                """);
    }

    String status() {
        return report("""
                if [ ! -d "$MOD" ]; then echo 守护模块：未安装
                elif [ -f "$MOD/disable" ] || [ -f "$MOD/remove" ]; then echo 守护模块：已安装，已在 ROOT 管理器中停用
                else echo 守护模块：已安装; fi
                if running; then echo "守护进程：运行中（PID ${p}）"; else echo 守护进程：未运行; fi
                a=$(pidof "$PKG" 2>/dev/null) && echo "应用进程：$a" || echo 应用进程：未运行
                case ":$(settings get secure enabled_accessibility_services 2>/dev/null):" in
                  *":$SVC:"*) echo 无障碍：系统已授权 ;;
                  *) echo 无障碍：未授权 ;;
                esac
                [ "$(cat "$DIR/keep" 2>/dev/null)" = 1 ] && echo 前台常驻：守护保持 || echo 前台常驻：守护不保持
                [ -s "$DIR/guard.log" ] && echo 最近日志： && tail -n 3 "$DIR/guard.log"
                true
                """, true);
    }

    String clearGuardLogs() {
        return report("""
                n=0
                [ -f "$DIR/guard.log" ] && n=$(($(wc -c < "$DIR/guard.log")))
                : > "$DIR/guard.log"
                echo "已清理守护日志（$n 字节）"
                """);
    }

    String hosts(Set<String> domains) {
        return report("""
                o=$(others)
                if [ -n "$o" ]; then echo 检测到其他 HOSTS 模块： ${o}，已停止操作，请先在 ROOT 管理器中停用; exit 0; fi
                [ -f "$DIR/hosts.bak" ] || cp -p "$H" "$DIR/hosts.bak" || { echo 备份系统 hosts 失败; exit 1; }
                cat > "$DIR/hosts" <<'ADZEN_HOSTS'
                """ + Hostnames.hostsFile(domains) + """
                ADZEN_HOSTS
                [ -f "$DIR/hosts.mount" ] && umount "$H" 2>/dev/null
                rm -f "$DIR/hosts.mount"
                if { cat "$DIR/hosts" > "$H"; } 2>/dev/null; then
                  rm -f "$DIR/hosts"
                  how=已写入系统文件
                else
                  chmod 644 "$DIR/hosts"
                  chcon u:object_r:system_file:s0 "$DIR/hosts" 2>/dev/null
                  mount --bind "$DIR/hosts" "$H" || { echo 系统分区只读，覆盖挂载失败; exit 1; }
                  touch "$DIR/hosts.mount"
                  how=系统只读，已覆盖挂载，重启后需重新应用
                fi
                echo "已应用 $(grep -c '^0.0.0.0 ' "$H") 条屏蔽域名（${how}），原文件备份在 $DIR/hosts.bak"
                """);
    }

    String hostsStatus() {
        return report("""
                n=$(grep -c '^0.0.0.0 ' "$H" 2>/dev/null)
                echo "系统 hosts：${n:-0} 条屏蔽域名"
                [ "${n:-0}" -gt 0 ] && echo 例如： $(grep '^0.0.0.0 ' "$H" | head -n 3 | cut -d' ' -f2)
                [ -f "$DIR/hosts.mount" ] && grep -q " $H " /proc/mounts && echo 生效方式：覆盖挂载
                [ -f "$DIR/hosts.bak" ] && echo "原文件备份：$DIR/hosts.bak" || echo 原文件备份：无
                o=$(others)
                [ -n "$o" ] && echo 其他 HOSTS 模块： $o
                true
                """);
    }

    String disableHosts() {
        return report("""
                r=
                if [ -f "$DIR/hosts.mount" ]; then
                  umount "$H" 2>/dev/null
                  rm -f "$DIR/hosts.mount" "$DIR/hosts"
                  r=已解除覆盖挂载
                fi
                if [ -f "$DIR/hosts.bak" ]; then
                  if cmp -s "$DIR/hosts.bak" "$H" || { cat "$DIR/hosts.bak" > "$H"; } 2>/dev/null; then
                    rm -f "$DIR/hosts.bak"
                    r="${r:+${r}，}已恢复原 hosts"
                  else
                    echo "${r:+${r}，}恢复原 hosts 失败：系统分区只读，备份保留在 $DIR/hosts.bak"
                    exit 1
                  fi
                fi
                echo "${r:-没有本应用的 hosts 改动，无需还原}"
                """);
    }

    /** Writes the module (each file replaced whole, so a running loop keeps its copy) and starts its loop. */
    private String install() {
        return "mkdir -p \"$MOD\"\n" + file("module.prop", "644", MODULE_PROP) + file("guard.conf", "644", conf)
                + file("service.sh", "755", SERVICE) + file("guard.sh", "755", GUARD) + """
                if running; then echo "守护模块已更新，守护进程运行中（PID ${p}）"; exit 0; fi
                nohup sh "$MOD/guard.sh" </dev/null >/dev/null 2>&1 &
                sleep 1
                if running; then echo "守护模块已写入 $MOD，守护进程已启动（PID ${p}）"; else echo 守护进程启动失败; exit 1; fi
                """;
    }

    private static String file(String name, String mode, String text) {
        return "put \"$MOD/" + name + "\" " + mode + " <<'ADZEN_EOF'\n" + text + "ADZEN_EOF\n";
    }

    private String report(String script) {
        return report(script, false);
    }

    /** A failing su becomes the report; status also tells the last recovery heartbeat. */
    private String report(String script, boolean withHeartbeat) {
        String result;
        try {
            result = run(script);
        } catch (IOException error) {
            result = error.getMessage();
        }
        return withHeartbeat ? result + "\n" + heartbeat() : result;
    }

    /** The heartbeat line is "pid uptime connected running root_boost" (GuardHealth). */
    private String heartbeat() {
        try {
            String[] beat = new String(Files.readAllBytes(heartbeat.toPath()), StandardCharsets.UTF_8)
                    .trim().split(" ");
            long age = SystemClock.elapsedRealtime() / 1000 - Long.parseLong(beat[1]);
            return "恢复心跳：" + (age < 0 ? "重启前" : age + " 秒前") + "（PID " + beat[0] + "），无障碍"
                    + ("1".equals(beat[2]) ? "已连接" : "未连接");
        } catch (IOException | RuntimeException missing) {
            return "恢复心跳：暂无";
        }
    }

    private String run(String script) throws IOException {
        Process process;
        try {
            process = new ProcessBuilder(System.getProperty(SU, "su").trim().split("\\s+"))
                    .redirectErrorStream(true).start();
        } catch (IOException error) {
            throw new IOException("无法获取 ROOT：" + error.getMessage(), error);
        }
        try (OutputStream input = process.getOutputStream()) {
            input.write((conf + HEAD + script).getBytes(StandardCharsets.UTF_8));
        } catch (IOException ended) {
            // su quit before reading the script; its exit code and output below tell why.
        }
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        int code;
        try {
            code = process.waitFor();
        } catch (InterruptedException error) {
            process.destroy();
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("已取消");
        }
        if (code != 0) throw new IOException("ROOT 执行失败（退出码 " + code + "）"
                + (output.isEmpty() ? "" : "：" + output));
        return output;
    }

    private static String quote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }
}
