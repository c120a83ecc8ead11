/*
 * Mutable holder for the parsed command-line settings. SyntaxChecker creates it, sets the command
 * while parsing and sets the other fields only after validation passes; CommandLineInterface and
 * the operation classes read it afterwards. Options that were not given stay null for paths and 0
 * for numbers, and these defaults carry meaning: a null generator configuration path makes
 * CommandLineInterface read a sequence file instead.
 */
package com.zallador.events.generator.runtime;

import java.nio.file.Path;

public class RuntimeParameters {

    public enum Command {
        EMIT_EVENTS, CREATE_SEQUENCE_FILE, STOP_GENERATOR
    };

    private Command command;
    private Path generatorConfiguration;
    private Path installRoot;
    private Path eventRoutingConfiguration;
    private Path sequenceFileInput;
    private Path sequenceFileOutput;
    /**
     * Can only be switched on; SyntaxChecker also sets it for emit-events when none of -u, -d, -n
     * or -t was given.
     */
    private boolean unlimited;
    /**
     * A limit is above zero when its option was given, because SyntaxChecker rejects zero,
     * negative and non-numeric input, so 0 means not set.
     */
    private long duration;
    private long eventCount;
    private long iterations;
    private long port;

    public RuntimeParameters() {
    }

    public Command getCommand() {
        return command;
    }

    public void setCommand(Command command) {
        this.command = command;
    }

    public Path getGeneratorConfigPath() {
        return generatorConfiguration;
    }

    public void setGeneratorConfigPath(Path generatorConfiguration) {
        this.generatorConfiguration = generatorConfiguration;
    }

    public Path getInstallPath() {
        return installRoot;
    }

    public void setInstallPath(Path installRoot) {
        this.installRoot = installRoot;
    }

    public Path getEventRoutingConfigPath() {
        return eventRoutingConfiguration;
    }

    public void setEventRoutingConfigPath(Path eventRoutingConfiguration) {
        this.eventRoutingConfiguration = eventRoutingConfiguration;
    }

    public Path getSequenceFileInputPath() {
        return sequenceFileInput;
    }

    public void setSequenceFileInputPath(Path seqInput) {
        this.sequenceFileInput = seqInput;
    }

    public Path getSequenceFileOutputPath() {
        return sequenceFileOutput;
    }

    public void setSequenceFileOutputPath(Path seqOutput) {
        this.sequenceFileOutput = seqOutput;
    }

    public boolean isUnlimited() {
        return unlimited;
    }

    /**
     * Takes no argument and nothing can clear it: once true, it stays true for this instance.
     */
    public void setUnlimited() {
        this.unlimited = true;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getEventCount() {
        return eventCount;
    }

    public void setEventCount(long eventCount) {
        this.eventCount = eventCount;
    }

    public long getIterations() {
        return iterations;
    }

    public void setIterations(long iterations) {
        this.iterations = iterations;
    }

    public long getPort() {
        return port;
    }

    public void setPort(long port) {
        this.port = port;
    }
}
