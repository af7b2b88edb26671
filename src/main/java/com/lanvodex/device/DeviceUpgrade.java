/*
 * Manages the software version of a git control repository by running shell commands through
 * ProcessExecutor and reading their output through listeners. tryUpgrade syncs the remotes,
 * compares the commit dates of the local checkout and the remote branch, and on any difference
 * logs the date, downloads an upgrade script and starts an upgrade service. Version tags come from
 * two sources. GetCurrentVersion parses the latest commit's decoration, while GetVersions parses a
 * log file into a static tag-to-hash map. SetVersion then reads that map, so GetVersions must have
 * filled it before SetVersion is called.
 */
package com.lanvodex.device;

import com.lanvodex.Config;
import com.lanvodex.processexecutor.ProcessExecutor;
import com.lanvodex.processexecutor.ProcessExecutorListener;
import com.lanvodex.processexecutor.ProcessManagement;
import com.lanvodex.util.S3FileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class DeviceUpgrade {

    /**
     * Static tag-to-hash map filled by GetVersions and read by SetVersion; it is never cleared, so
     * entries accumulate across calls and a repeated tag keeps the hash from its last matching
     * line.
     */
    private static HashMap<String, String> versions = new HashMap<String, String>();
    private static final Logger logger = Logger.getLogger(DeviceUpgrade.class);
    public static String currentVersion;


    /**
     * Contacts the remote git repository to see if any updates are available.
     *
     * @return true,  if a code upgrade is available
     *               this function will immediately begin installing the new code
     *         false, if no code upgrades exist
     * @throws IOException if the release file cannot be written
     */
    public boolean tryUpgrade() throws IOException {

        // Remote update ensures local repository matches remote repository
        // Recover if the local control repository is somehow different than remote.
        ProcessExecutor updateExec = new ProcessExecutor("git --git-dir " + Config.controlFolderPath + ".git remote update",
                                                          new ProcessExecutorListener() {
                                                                @Override
                                                                public void processOutputLines(String str) {
                                                                }

                                                                @Override
                                                                public void processOutputString(String str) {
                                                                    System.out.println(str);
                                                                }

                                                                @Override
                                                                public void processErrorLines(String str) {
                                                                }

                                                                @Override
                                                                public void processErrorString(String str) {
                                                                    System.out.println(str);
                                                                }

                                                                @Override
                                                                public void processRunning(AtomicBoolean atomicBoolean) {
                                                                }
                                                            });
        ProcessManagement.startProcess(updateExec);
        // The remote update must finish first, otherwise origin/ could still point at the previous
        // remote commit when its date is read below.
        updateExec.waitTillComplete();

        // Each listener keeps only the last string passed to processOutputString, which here is
        // the unix commit timestamp.
        GitDateListener localListener = new GitDateListener();
        GitDateListener remoteListener = new GitDateListener();

        ProcessExecutor localExec = new ProcessExecutor("git --git-dir " +
                Config.controlFolderPath +
                ".git show --quiet --date=unix --format=%cd",
                localListener);
        ProcessExecutor remoteExec = new ProcessExecutor("git --git-dir " +
                Config.controlFolderPath +
                ".git show --quiet --date=unix --format=%cd origin/" +
                Config.gitBranchName,
                remoteListener);

        // Both commands are started before either is waited on, so the two date lookups can run
        // side by side.
        ProcessManagement.startProcess(localExec);
        ProcessManagement.startProcess(remoteExec);

        localExec.waitTillComplete();
        remoteExec.waitTillComplete();

        // Timestamps are compared as strings for equality, so any difference, including a local
        // commit newer than the remote, triggers an upgrade; a listener that got no output leaves
        // a null date, and calling equals on it throws.
        if (localListener.getDateString().equals(remoteListener.getDateString())) {
            return false;
        } else {
            upgradeLatest(remoteListener.getDateString());
            return true;
        }
    }
    private void upgradeLatest(String dateString) throws IOException {
        // The remote commit's timestamp is appended as one line to release.txt, creating the file
        // if absent, before the upgrade begins.
        String newVersionString = dateString + "\n";
        Files.write(Paths.get(Config.controlFolderPath + "release.txt"),
                newVersionString.getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);

        S3FileUtil fileUtil = new S3FileUtil();
        String upgradeScriptPath = Config.streamFolderSavePath + "upgrade.sh";
        // The script is saved under the stream folder as upgrade.sh and marked executable, ready
        // for the service started below.
        fileUtil.downloadFromS3Url(Config.s3UpgradeAPI, upgradeScriptPath);
        File upgradeScript = new File(upgradeScriptPath);
        upgradeScript.setExecutable(true);


        // The service is started with a null listener and is not waited on, so tryUpgrade returns
        // true while the upgrade may still be running.
        ProcessExecutor proc = new ProcessExecutor("sudo systemctl start c3pUpgrade.service", null);
        ProcessManagement.startProcess(proc);
    }

    private class GitDateListener implements ProcessExecutorListener {
        private String dateString;
        @Override
        public void processOutputLines(String str) {
        }

        @Override
        public void processOutputString(String str) {
            // Overwritten on each call, so only the last output string is kept.
            dateString = str;
        }

        @Override
        public void processErrorLines(String str) {
        }

        @Override
        public void processErrorString(String str) {
            System.out.println(str);
        }

        @Override
        public void processRunning(AtomicBoolean atomicBoolean) {

        }

        public String getDateString() {
            return dateString;
        }
    }

    public static void RestartControl(){
        ProcessExecutor proc = new ProcessExecutor("sudo systemctl start c3pRestart.service", null);
        // Started without waiting, so the caller continues at once.
        ProcessManagement.startProcess(proc);
    }

    // Fetches the remote into the control repository
    public void GitFetch(){
        ProcessExecutor proc = new ProcessExecutor("git --git-dir " +
                Config.controlFolderPath +
                ".git fetch", null);
        ProcessManagement.startProcess(proc);
        // Blocks until the fetch finishes; no output is captured.
        proc.waitTillComplete();
    }

    // Reads the tag of the latest commit in the control repository
    public String GetCurrentVersion(){
        VersionListener listener = new VersionListener();
        ProcessExecutor proc = new ProcessExecutor("git --git-dir " +
                Config.controlFolderPath +
                ".git log -1 --format=%H%d", listener);
        ProcessManagement.startProcess(proc);
        proc.waitTillComplete();
        // Null when no output line matched the tag pattern in VersionListener.
        return listener.getVersion();
    }

    public class VersionListener implements ProcessExecutorListener{
        private String version;
        @Override
        public void processOutputLines(String str) {
            // Example: the line "a1b2 x (tag: refs/tags/v1.2.3)" matches with group 1 "a1b2 " (the
            // word plus one following character), group 2 "refs/tags/v1.2.3" and group 3 "v1.2.3".
            // The tag allows one optional lowercase letter and one optional uppercase letter
            // before three dot-separated numbers.
            String regex = "(\\w+.)..\\(.+?(refs/tags/([a-z]?[A-Z]?[0-9]+\\.[0-9]+\\.[0-9]+))";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(str);
            if (matcher.find()) {
                // Only the version part after refs/tags/ is kept; a later matching line replaces
                // an earlier one.
                version = matcher.group(3);
            }
        }

        @Override
        public void processOutputString(String str) {
        }

        @Override
        public void processErrorLines(String str) {
        }

        @Override
        public void processErrorString(String str) {
        }

        @Override
        public void processRunning(AtomicBoolean atomicBoolean) {
        }

        public String getVersion(){
            return version;
        }
    }

    public static HashMap<String,String> GetVersions(){
        // Same pattern as VersionListener; here group 1, the leading word plus one character,
        // becomes the map value and group 3 the key.
        String regex = "(\\w+.)..\\(.+?(refs/tags/([a-z]?[A-Z]?[0-9]+\\.[0-9]+\\.[0-9]+))";
        Pattern pattern = Pattern.compile(regex);

        File gitlog = new File(Config.controlFolderPath + "logs/GitLog");
        try {
            // A missing log file is caught below, and the method then returns whatever the map
            // already held.
            Scanner scanner = new Scanner(gitlog);
            while(scanner.hasNextLine()){
                String line = scanner.nextLine();
                logger.debug(line);
                Matcher matcher = pattern.matcher(line);
                if (matcher.find()) {
                    String hash = matcher.group(1);
                    String tag = matcher.group(3);
                    versions.put(tag, hash);
                }
            }
            scanner.close();
            logger.debug("Versions: " + versions);
        }catch (FileNotFoundException e){
            e.printStackTrace();
        }
        // Null rather than an empty map when no tag has been recorded, either in this call or in
        // an earlier one.
        if(versions.size() == 0){return null;}
        return versions;
    }

    // Runs update.sh with the commit hash recorded for the given tag
    public void SetVersion(String tag){
        // Relies on GetVersions having stored this tag; an unknown tag gives a null hash, which
        // string concatenation renders as the text null in the command.
        String hash = versions.get(tag);
        String process = Config.controlFolderPath + "update.sh " + hash;
        logger.info(process);
        ProcessExecutor proc = new ProcessExecutor(process, null);
        ProcessManagement.startProcess(proc);
        // Blocks until update.sh exits.
        proc.waitTillComplete();
    }
}
