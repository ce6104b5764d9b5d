/*
 * Registers AuthInterceptor with Spring MVC and provides the shared ModelMapper bean.
 */
package cn.ku52.taishan.common.config;

import cn.ku52.taishan.common.auth.AuthInterceptor;

import org.modelmapper.ModelMapper;
import org.modelmapper.convention.MatchingStrategies;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
public class CommonConfig implements WebMvcConfigurer {
    @Autowired
    AuthInterceptor authInterceptor;

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // No path patterns are given, so the interceptor runs for every request path.
        registry.addInterceptor(authInterceptor);
    }

    @Bean
    public ModelMapper modelMapper() {
        ModelMapper modelMapper = new ModelMapper();
        // STRICT matching maps a destination property only when every token of the source property
        // name matches, so it does not guess between similarly named fields.
        modelMapper.getConfiguration().setMatchingStrategy(MatchingStrategies.STRICT);
        return modelMapper;
    }
}
