// Stand-in for the deployer's ACDL library, written for this project.
package com.webmethods.deployer.common.acdl;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

/**
 * Writes ACDL descriptors.
 */
public class AcdlManager {

    /**
     * Writes a composite as an ACDL XML file.
     *
     * @param path the file to write.
     * @param composite the composite.
     * @throws IOException if the file cannot be written.
     * @throws JAXBException if the composite cannot be marshalled.
     */
    public void saveToFile(String path, AcdlCompositeAsset composite) throws IOException, JAXBException {
        Marshaller marshaller = JAXBContext.newInstance(AcdlCompositeAsset.class).createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
        try (OutputStream out = Files.newOutputStream(Paths.get(path))) {
            marshaller.marshal(composite, out);
        }
    }
}
