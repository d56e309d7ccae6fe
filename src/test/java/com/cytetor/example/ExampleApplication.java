/*
 * Starts the Spring Boot context with the given arguments, prints each option argument's property
 * as the environment resolves it, one name=value per line, then closes the context.
 */
package com.cytetor.example;

import org.springframework.boot.Banner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.SimpleCommandLinePropertySource;

import java.util.Collections;

/**
 * 示例应用:按命令行参数给出的属性名,逐行打印解密后的属性值(name=value)
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication application = new SpringApplication(ExampleApplication.class);
        application.setBannerMode(Banner.Mode.OFF);
        // Default properties have the lowest precedence, so a logging level given as an argument
        // overrides warn.
        application.setDefaultProperties(Collections.<String, Object>singletonMap("logging.level.root", "warn"));
        ConfigurableApplicationContext context = application.run(args);
        // Only names given as --name or --name=value options are listed; each value comes from the
        // environment, not from the raw argument.
        for (String name : new SimpleCommandLinePropertySource(args).getPropertyNames()) {
            System.out.println(name + "=" + context.getEnvironment().getProperty(name));
        }
        context.close();
    }
}
