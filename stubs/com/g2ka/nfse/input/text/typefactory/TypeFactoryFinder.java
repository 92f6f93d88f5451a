// Stand-in for the host platform (com.g2ka), which is not to be had: only what the plug-in calls.
package com.g2ka.nfse.input.text.typefactory;

import com.g2ka.sped.input.typefactory.TypeFactory;

public interface TypeFactoryFinder {

    TypeFactory getTypeFactory(String fileName, String fileContents);
}
