/*
 * Adapts Controller.encodeFragment to the Mustache lambda interface, so templates can route a
 * fragment's output through it; one shared stateless instance serves every template.
 */
package com.ralnotor.troposphere.core;

import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.Template;

import java.io.IOException;
import java.io.Writer;

public final class ControllerMustacheLambda implements Mustache.Lambda {
  public static final ControllerMustacheLambda INSTANCE = new ControllerMustacheLambda();

  private ControllerMustacheLambda() {
  }

  @Override
  public final void execute(Template.Fragment fragment, Writer writer) throws IOException {
    Controller.encodeFragment(fragment, writer);
  }
}
