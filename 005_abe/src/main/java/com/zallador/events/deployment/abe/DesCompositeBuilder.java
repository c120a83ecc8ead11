package com.zallador.events.deployment.abe;

import com.zallador.events.deployment.abe.messages.Messages;
import com.zallador.events.type.repository.Repositories;
import com.zallador.events.type.repository.RepositoryException;
import com.zallador.events.type.repository.TypeRepository;
import com.zallador.events.type.repository.nonosgi.RepositoriesFactory;

import java.io.File;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class allowing to build a deployment asset archive (as ZIP) file from a provided DES composite
 * (type definitions) repository and all its assets.
 *
 */
public class DesCompositeBuilder {
    private static final Logger LOG = LoggerFactory.getLogger(DesCompositeBuilder.class);

    private static final boolean IS_DEBUG_ENABLED = LOG.isDebugEnabled();

    /**
     * Main method of the builder. System properties "build.input.dir" and "build.output.dir" contain
     * a pathname to the project folder (the folder containing a repository structure for a valid
     * DES project) and an output directory where the ZIP build result file will be created.
     *
     * @param args none
     * 
     * @throws DesCompositeBuilderException
     */
    public static void main(String[] args) throws DesCompositeBuilderException {
        // Either property may be null. A null input directory makes new File throw
        // NullPointerException, which the Throwable handler reports as a failure.
        String projectDirPathname = System.getProperty("build.input.dir");
        String destinationDirPathname = System.getProperty("build.output.dir");

        boolean isSuccess = false;

        // The invalid-project handler must stay before the Throwable handler, because that
        // subclass counts as success and exits normally.
        try {
            LOG.info("Building DES project from directory \"{}\".", projectDirPathname);

            new DesCompositeBuilder().build(projectDirPathname, destinationDirPathname);
            isSuccess = true;
        } catch (DesCompositeBuilderInvalidProjectException e) {
            // invalid projects are treated as successful returns
            isSuccess = true;
            LOG.info("Invalid DES EventType Repository found for DES AssetBuild, ignoring {}", projectDirPathname);
        } catch (Throwable e) {
            LOG.error("Exception occurred during ABE build process: ", e);
        } finally {
            if (isSuccess) {
                LOG.info("Finished successfully");
            } else {
                LOG.info("Finished with failure");
                // Only failures set exit status 1. On success main simply returns.
                System.exit(1);
            }
        }
    }

    /**
     * Builds a ZIP archive from the source project repository.
     *
     * @param repositoryPathname the pathname to the DES project repository.
     * @param outputDirPathname the pathname to the output directory to which the archives should be
     *            written.
     * @throws DesCompositeBuilderException
     */
    public void build(String repositoryPathname, String outputDirPathname)
            throws DesCompositeBuilderException {
        if (IS_DEBUG_ENABLED) {
            LOG.debug("Building asset archive for DES repository '{}' in output folder '{}'...",
                    repositoryPathname, outputDirPathname);
        }

        File projectDir = new File(repositoryPathname);

        // A missing or non-directory input is a hard error, whereas missing subfolders only mark
        // the project as invalid.
        if (!projectDir.exists() || !projectDir.isDirectory()) {
            throw new DesCompositeBuilderException(
                    Messages.getMessage("DEVABEE0000", repositoryPathname));
        }

        Repositories repositories = getValidTypeRepository(projectDir);
        if (repositories != null) {
            if (IS_DEBUG_ENABLED) {
                LOG.debug("Building Digital Event Services type repository  '{}' ...",
                        projectDir.getAbsolutePath());
            }

            // The last path element names both output files, e.g. "proj.zip" and "proj.acdl".
            String projectName = projectDir.getName();

            new AbeArchive().create(projectName, repositories, repositoryPathname,
                    outputDirPathname);
            if (IS_DEBUG_ENABLED) {
                LOG.debug("Building asset archive finished.");
            }
        } else {
            String message = Messages.getMessage("DEVABEE0001", projectDir.getAbsolutePath());
            throw new DesCompositeBuilderInvalidProjectException(message);
        }
    }

    /**
     * Checks if the directory is structured like a DES event type repository and returns it if all
     * conditions are met.
     *
     * @param repoFolder the repository path
     * @return the DES event type repository if the check was successful, null otherwise.
     * @throws DesCompositeBuilderException
     */
    private Repositories getValidTypeRepository(File repoFolder) throws DesCompositeBuilderException {
        Path repoPath = repoFolder.toPath();
        // Only existence is checked, so a plain file named "eventtypes" or "annotations" also
        // passes.
        if (repoPath.resolve("eventtypes").toFile().exists()
                && repoPath.resolve("annotations").toFile().exists()) {
            try {
                Repositories repositories = RepositoriesFactory.getRepositories(repoPath);
                TypeRepository repo = repositories.getTypeRepository();
                // A repository without any event type names counts as invalid and is skipped, not
                // reported as an error.
                return repo.getEventTypeNames().isEmpty() ? null : repositories;
            } catch (RepositoryException e) {
                // A repository that has both folders but cannot be loaded is a hard failure, not
                // an invalid project.
                throw new DesCompositeBuilderException(Messages.getMessage("DEVABEE0005"), e);
            }
        }

        return null;
    }
}
