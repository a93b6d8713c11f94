package org.pentaho.platform.web.servlet;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ConfigurableApplicationContext;

import com.sun.jersey.spi.spring.container.servlet.SpringServlet;

/**
 * Stand-in for the Pentaho server's servlet of a plug-in's REST resources: Jersey's SpringServlet whose
 * context is the plug-in's own Spring context, the one that declares it.
 */
public class JAXRSPluginServlet extends SpringServlet implements ApplicationContextAware {

    private static final long serialVersionUID = 1L;

    private transient ConfigurableApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext context) throws BeansException {
        this.context = (ConfigurableApplicationContext) context;
    }

    @Override
    protected ConfigurableApplicationContext getContext() {
        return context;
    }
}
